package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.statement.IExpression;

/**
 * MDX function DrilldownMemberBottom(&lt;Set&gt;, &lt;Numeric&gt;, [&lt;Level&gt;]).
 * 
 */
public class DrilldownMemberBottomFunction extends AFunction {
	
	/**
	 * Serial UID.
	 */
	private static final long serialVersionUID = 2164640335472460055L;


	/**
	 * Create a function.
	 */
	public DrilldownMemberBottomFunction() {
		super("DrilldownMemberBottom");
		registerDefinition(new DrilldownMemberBottomFunctionDefinition());
	}

	/**
	 * Shared by the bottom drill-down functions. With a numeric expression, children are sorted
	 * ascending and the leading count are kept: values 5, 1, 3 with count 2 keep those valued 1
	 * and 3.
	 */
	protected static ISet subsetChildren(IExpressionEvaluator evaluator, ISet children, int count, IExpression numericExpression) {

		// Create a subset of children (common business to bottom drill down functions).

		if (numericExpression != null) {
			children = Sets.order(children, new AscNumericOrder(evaluator, numericExpression));
		} else {
			// Without a numeric expression, the children are taken in reverse order.
			children = Sets.reverseOrder(children);
		}

		return Sets.subSet(children, 0, count);
	}

	// ======================================================== //
	// FUNCTION DEFINITION
	// ======================================================== //


	/**
	 * No specific plan, no high throughput optimization.
	 */
	protected static final class DrilldownMemberBottomFunctionDefinition extends ADrilldownMemberXFunctionDefinition {

		public DrilldownMemberBottomFunctionDefinition() {
			super("DrilldownMemberBottom");
		}

		/**
		 * Same subsetting as DrilldownLevelBottom, so member and level variants agree.
		 */
		@Override
		protected ISet subsetChildren(IExpressionEvaluator evaluator, ISet children, int count, IExpression numericExpression) {

			// Create a subset of children (common business to bottom drill down functions).
			return DrilldownMemberBottomFunction.subsetChildren(evaluator,children,count,numericExpression);
		}
	}



}
