package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.statement.IExpression;

/**
 * Implementation of the 'DrilldownMemberTop' MDX function
 *
 */
public class DrilldownMemberTopFunction extends AFunction {

	private static final long serialVersionUID = -8447411375939030342L;

	/**
	 * Constructor
	 */
	public DrilldownMemberTopFunction() {
		super("DrilldownMemberTop");
		registerDefinition(new DrilldownMemberTopFunctionDefinition());
	}

	/**
	 * Orders the children by descending value of the numeric expression (if any)
	 * and keeps the first {@code count} of them.
	 */
	protected static ISet subsetChildren(IExpressionEvaluator evaluator, ISet children, int count,
			IExpression numericExpression) {
		if (numericExpression != null) {
			// Without a numeric expression, the children keep their incoming order.
			children = Sets.order(children, new DescNumericOrder(evaluator, numericExpression));
		}
		// For example, count 3 keeps the first three children, which are the three highest valued
		// when an expression is given.
		return Sets.subSet(children, 0, count);
	}

	/**
	 * Definition of the DrilldownMemberTop function
	 *
	 */
	protected static final class DrilldownMemberTopFunctionDefinition extends ADrilldownMemberXFunctionDefinition {
		public DrilldownMemberTopFunctionDefinition() {
			super("DrilldownMemberTop");
		}

		@Override
		protected ISet subsetChildren(IExpressionEvaluator evaluator, ISet children, int count,
				IExpression numericExpression) {
			// Delegates to the static helper so the subsetting logic is shared.
			return DrilldownMemberTopFunction.subsetChildren(evaluator, children, count, numericExpression);
		}
	}

}
