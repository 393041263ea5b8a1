/*
 * Builds the sample-variance aggregate, registered as Var with the alias Variance. Its procedure
 * keeps a running sum, sum of squares and count of the numbers it receives, and getValue turns
 * these into the variance.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.statement.IExpression;

public class VarFunction extends ABasicMathFunction {

	private static final long serialVersionUID = -916578329027536898L;

	public VarFunction() {
		super("Var");
		this.addAlias("Variance");
	}
	
	protected VarFunction(String functionName) {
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
					throw new MdxException("activepivot-mdx", "ERR_EMPTY_SET_ARG_I", new Object[]{Integer.valueOf(0), "VAR"});
				}
				// With one value the n−1 divisor would be zero, so that case is reported as an
				// error instead.
				if(count == 1){
					throw new MdxException("activepivot-mdx", "ERR_VAR_ON_ONE_ELEMENT", new Object[0]);
				}
				double avg = total / count;
				// Computes (sum of squares − sum × mean) / (n − 1). For 1, 2, 3: total 6, squares
				// 14, mean 2, so (14 − 12) / 2 = 1.
				return (totalOfSq - total * avg) / (count - 1);
			}
		};
	}

}
