package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.statement.IExpression;

/**
 * MDX function DrilldownLevelBottom(&lt;Set&gt;, &lt;Numeric&gt;, [&lt;Level&gt;]).
 * 
 */
public class DrilldownLevelBottomFunction extends AFunction {
	
	/**
	 * Serial UID.
	 */
	private static final long serialVersionUID = 8432141865074161850L;
	

	/**
	 * Create a function.
	 */
	public DrilldownLevelBottomFunction() {
		super("DrilldownLevelBottom");
		// The only definition, so every call takes the level drill-down path with bottom
		// subsetting.
		registerDefinition(new DrillDownLevelBottomFunctionDefinition());
	}


	// ======================================================== //
	// FUNCTION DEFINITION
	// ======================================================== //
	

	/**
	 * Definition of DrilldownLevelBottom, keeping the bottom children.
	 */
	protected static final class DrillDownLevelBottomFunctionDefinition extends ADrilldownLevelXFunctionDefinition {

		public DrillDownLevelBottomFunctionDefinition() {
			super("DrilldownLevelBottom");
		}

		/**
		 * Delegates to the shared bottom subsetting: ascending by the numeric expression when one
		 * is given, otherwise in reverse order, keeping the leading count children.
		 */
		@Override
		protected ISet subsetChildren(IExpressionEvaluator evaluator, ISet children, int count, IExpression numericExpression) {

			// Create a subset of children (common business to bottom drill down functions).
			return DrilldownMemberBottomFunction.subsetChildren(evaluator,children,count,numericExpression);
		}

	}


}
