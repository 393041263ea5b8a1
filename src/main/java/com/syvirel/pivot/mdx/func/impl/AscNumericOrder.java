package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.statement.IExpression;

/**
* Defines the Ascending order for numeric elements.
*
*/
public class AscNumericOrder extends ANumericOrder {

	public AscNumericOrder(IExpressionEvaluator evaluator) {
		super(evaluator);
	}
	
	public AscNumericOrder(IExpressionEvaluator evaluator, IExpression expression) {
		super(evaluator, expression);
	}

	/**
	 * Ascending order places null values first.
	 */
	@Override
	protected int compare(Number val1, Number val2) {
		return nullCompare(val1, val2);
	}
	
	/**
	 * Null-safe comparison of 2 numbers
	 * @param val1 first number
	 * @param val2 second number
	 * @return -1 if val1 < val2, 0 if val1 == val2, 1 if val1 > val2
	 * <ul>
	 * <li>A null Number is considered less than a non-null Number</li>
	 * <li>2 null Numbers are considered equal</li>
	 * </ul>
	 */
	public static int nullCompare(Number val1, Number val2) {
		if (val1 == null) {
			if (val2 == null) {
				return 0; // null == null
			} else {
				return -1; // null < val2
			}
		} else if (val2 == null) {
			return 1; // val1 > null
		}
		// Comparing as doubles lets mixed Number types compare. Double.compare places NaN above
		// all values and -0.0 below 0.0, and longs beyond 2^53 may compare equal.
		return Double.compare(val1.doubleValue(), val2.doubleValue());
	}

}
