/*
 * Computes the largest of the non-null numbers fed to a procedure that is built per evaluation for
 * the parent class.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.statement.IExpression;

/**
 * <p>
 * Max function.
 * Returns the maximum value of an expression.
 */
public class MaxFunction extends ABasicMathFunction {

	private static final long serialVersionUID = -8855219662189311063L;

	/** Max */
	public MaxFunction() {
		super("Max");
	}

	@Override
	protected BasicMathProcedure createProcedure(IExpressionEvaluator evaluator, IExpression expression) throws MdxException {
		return new BasicMathProcedure(evaluator, expression) {
			protected double max;
			// Tracks whether any number arrived, so the first value seeds max and an empty input
			// returns null; for example, 3, 7, 5 yield 7.
			protected boolean one=false;

			@Override
			public void contributeNonNullNumber(Number n) {
				max = one ? Math.max(max, n.doubleValue()) : n.doubleValue();
				one=true;
			}

			@Override
			public Double getValue() {
				return one ? max : null;
			}
		};
	}
}
