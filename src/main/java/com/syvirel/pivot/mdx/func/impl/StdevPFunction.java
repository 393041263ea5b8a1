/*
 * Computes the population standard deviation of the non-null numbers given to each procedure, and
 * also registers the alias StddevP.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.statement.IExpression;

/**
 * StdevP Function.
 *
 *
 */
public class StdevPFunction extends ABasicMathFunction {

	
	/** serialVersionUID */
	private static final long serialVersionUID = 8015130725699569541L;

	public StdevPFunction() {
		super("StdevP");
		addAlias("StddevP");
	}
	
	/**
	 * Constructor for subclasses that register the function under another name.
	 * @param name
	 */
	protected StdevPFunction(String name) {
		super(name);
	}

	@Override
	protected BasicMathProcedure createProcedure(IExpressionEvaluator evaluator, IExpression expression) throws MdxException {
		return new BasicMathProcedure(evaluator,expression) {
			protected double totalOfSq = 0;
			protected double total = 0;
			protected int count = 0;
			@Override
			public void contributeNonNullNumber(Number n) {
				double d = n.doubleValue();
				total+=d;
				totalOfSq+=(d*d);
				count++;
			}
			@Override
			public Double getValue() {
				// With no numbers contributed the result is null rather than zero.
				if(count==0) {
					return null;
				}
				// mean 
				double avg = total/count;
				
				// Mean of squares minus squared mean, divided by count rather than count minus
				// one: for 2 and 4, 20/2 - 3*3 = 1, giving 1. A single value gives 0.
				return Math.sqrt((totalOfSq/count  - avg*avg));
			}
		};
	}

}
