/*
 * Implements DrilldownLevelTop by registering one definition that inherits all drilldown behaviour
 * from ADrilldownLevelXFunctionDefinition and supplies only the step that picks which children to
 * keep. That step delegates to DrilldownMemberTopFunction.subsetChildren, so the level and member
 * top variants share the same selection. A protected constructor lets subclasses reuse the
 * definition with their own name and signature.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

/**
	 * MDX function DrilldownLevelTop(&lt;Set&gt;, &lt;Numeric&gt;, [&lt;Level&gt;]).
	 * 
	 */
	public class DrilldownLevelTopFunction extends AFunction {
		
		/**
		 * Serial UID.
		 */
		private static final long serialVersionUID = -1794328847251924879L;


		/**
		 * Create a function.
		 */
		public DrilldownLevelTopFunction() {
			super("DrilldownLevelTop");
			registerDefinition(new DrillDownLevelTopFunctionDefinition());
		}


		// ======================================================== //
		// FUNCTION DEFINITION
		// ======================================================== //
		

		/**
		 * No specific plan, no high throughput optimization.
		 */
		protected static class DrillDownLevelTopFunctionDefinition extends ADrilldownLevelXFunctionDefinition {

			public DrillDownLevelTopFunctionDefinition() {
				super("DrilldownLevelTop");
			}

			/**
			 * Used by subclasses such as the plain DrilldownLevel definition to set their own
			 * name, category, syntax and argument types.
			 */
			protected DrillDownLevelTopFunctionDefinition(String name, FunctionCategory category, Syntax syntax,
					Type resultType, int nonOptionalArgs, Type... argsType) {
				super(name, category, syntax, resultType, nonOptionalArgs, argsType);
			}

			/**
			 * The count and the numeric expression, which may be null, are passed through to the
			 * shared selection without change.
			 */
			@Override
			protected ISet subsetChildren(IExpressionEvaluator evaluator, ISet children, int count, IExpression numericExpression) {

				// Create a subset of children (common business to top drill down functions).
				return DrilldownMemberTopFunction.subsetChildren(evaluator,children, count,numericExpression);
			}

		}



	}
