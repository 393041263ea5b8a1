/*
 * Sorts numbers from largest to smallest by supplying the comparison hook of ANumericOrder, and
 * puts null values after every non-null value.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.statement.IExpression;

public class DescNumericOrder extends ANumericOrder {

	public DescNumericOrder(final IExpressionEvaluator evaluator) {
		super(evaluator);
	}

	public DescNumericOrder(final IExpressionEvaluator evaluator, final IExpression keyExpression ) {
		super(evaluator, keyExpression);
	}

	@Override
	protected int compare(final Number val1, final Number val2) {
		return nullCompare(val1, val2);
	}

	/**
	 * Null-safe comparison of objects.
	 *
	 * @param o1
	 * @param o2
	 * @return the comparison index in {0,1,-1}
	 */
	public static int nullCompare(final Number o1, final Number o2) {
		// A null first value returns 1 so it sorts after a non-null one, and two nulls tie. The
		// swapped arguments to Double.compare reverse the order: comparing 2 with 5 gives 1, so 5
		// comes first.
		if(o1 == null) {
			if(o2 == null) {
				return 0;
			} else {
				return 1;
			}
		} else {
			if(o2 == null) {
				return -1;
			} else {
				return Double.compare(o2.doubleValue(), o1.doubleValue());
			}
		}
	}

}
