/*
 * Min over a set: the procedure keeps the smallest non-null number it receives, held as a double,
 * and returns null when no number was contributed.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.statement.IExpression;

/**
 * Min function : min(myset, value)
 * 
 */
public class MinFunction extends ABasicMathFunction {

	/**
	 * Generated UID
	 */
	private static final long serialVersionUID = -5368185204042685443L;

	/**
	 * Constructor
	 */
	public MinFunction() {
		super("Min");
	}

	@Override
	protected BasicMathProcedure createProcedure(IExpressionEvaluator evaluator, IExpression expression) throws MdxException {
		return new BasicMathProcedure(evaluator, expression) {

			protected double min;

			// Marks that min holds a real value, so the first number replaces the default 0.0
			// instead of being compared with it; e.g. inputs 5 then 3 give 5.0, then 3.0.
			protected boolean one = false;

			@Override
			public void contributeNonNullNumber(Number n) {
				min = one ? Math.min(min, n.doubleValue()) : n.doubleValue();
				one = true;
			}

			@Override
			public Double getValue() {
				return one ? min : null;
			}

		};
	}

}
