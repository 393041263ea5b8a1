/*
 * Builds the population-variance aggregate VarP, with the alias VarianceP, from a running sum, sum
 * of squares and count of the numbers the procedure receives.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.statement.IExpression;

public class VarPFunction extends ABasicMathFunction {
	
	private static final long serialVersionUID = 3794007426110874395L;

	public VarPFunction() {
		super("VarP");
		this.addAlias("VarianceP");
	}
	
	protected VarPFunction(String functionName) {
		super(functionName);
	}

	@Override
	protected BasicMathProcedure createProcedure(
			final IExpressionEvaluator evaluator,
			final IExpression expression)
			throws MdxException {
		return new BasicMathProcedure(evaluator, expression) {

			protected double totalOfSq = 0;
			protected double total = 0;
			protected int count = 0;
			
			@Override
			public void contributeNonNullNumber(Number number) {
				double d = number.doubleValue();
				total += d;
				totalOfSq += d * d;
				++count;
			}
			
			@Override
			public Double getValue() throws MdxException {
				if(count == 0){
					throw new MdxException("activepivot-mdx", "ERR_EMPTY_SET_ARG_I", new Object[]{Integer.valueOf(0), "VARP"});
				}
				double avg = total / count;
				// Returns the mean of the squares minus the square of the mean. For 1, 2, 3: 14/3
				// − 4 ≈ 0.667. A single value yields 0, not an error.
				return totalOfSq / count - avg * avg;
			}
		};
	}
	
}
