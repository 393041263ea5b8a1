/*
 * Computes the sample standard deviation of the non-null numbers given to each procedure, and also
 * registers the alias Stddev.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.statement.IExpression;

/**
 * Stdev Function.
 *
 *
 */
public class StdevFunction extends  ABasicMathFunction {


	/** serialVersionUID */
	private static final long serialVersionUID = -4240736050582834018L;

	public StdevFunction() {
		super("Stdev");
		addAlias("Stddev");
	}

	/**
	 * Constructor for subclasses that register the function under another name.
	 * @param name
	 */
	protected StdevFunction(String name) {
		super(name);
	}
	
	@Override
	protected BasicMathProcedure createProcedure(IExpressionEvaluator evaluator, IExpression expression) throws MdxException {
		return new BasicMathProcedure(evaluator,expression) {
			
			// Running sums for one procedure; each createProcedure call starts new ones at zero.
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
				if(count==0) {
					return null;
				}
				// mean value
				double avg = total/count;
				// Uses (sum of squares minus total times mean) over count minus one: for 2 and 4,
				// (20 - 6*3)/1 = 2, giving about 1.414. A single value gives 0/0, so NaN.
				return Math.sqrt((totalOfSq - total*avg)/(count-1));
			}
		};
	}
}
