package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IPlanContext;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.ResultFlag;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.ASingleOptionalArgFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Collection;

/**
 * <p>
 * TailFunction is a MDX set function that produces the last part of a set.
 * </p>
 * 
 * <p>
 * In particular, <code>TAIL(<i>Set</i>, [,<i>count</i>])</code> will by default return the last element 
 * of the set, but if the <i>Count</i> parameter is provided, it will return the <i>Count</i> last elements.
 * </p>
 * 
 */
public class TailFunction extends AFunction {

	/** Serial Version UID */
	private static final long serialVersionUID = 2339270958385187532L;

	/**
	 * Constructs a Tail function
	 */
	public TailFunction() {
		super("Tail");

		registerDefinition(new TailFunctionDefinition());
	}

	/**
	 * <p>
	 * MDX Tail function definition.
	 * </p>
	 * 
	 * <p>
	 * Tail function signature is :<br/>
	 * <code>Tail(Set, [,Count])</code>.
	 * </p>
	 * 
	 */
	public static class TailFunctionDefinition extends ASingleOptionalArgFunctionDefinition {

		/**
		 * Constructs a Tail function definition
		 */
		public TailFunctionDefinition() {
			super("Tail", FunctionCategory.Set, Syntax.Function, Type.SET, Type.SET, Type.NUMERIC);
		}

		@Override
		public Collection<ISet> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
			// The count is planned when present, but its plan is discarded. The plan returned for
			// Tail is always the plan of the set argument alone.
			if (call.getArgs().size() > 1) {
				planner.planNumeric(getSecondArg(call));
			}
			Collection<ISet> result = planner.planSet(getFirstArg(call));
			IPlanContext context = planner.getContext();
			// Tail keeps only part of the planned set, so the plan is a superset of what evaluate
			// returns. EXACT_MATCH is turned off to record that.
			context.set(ResultFlag.EXACT_MATCH, false);
			return result;
		}

		@Override
		public ISet evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
			IEvaluationContext context = evaluator.getContext();
			// The flags are cleared before the set argument is evaluated, so that argument is
			// evaluated with them already cleared.
			context.clearOptimizationExecutionFlags();

			ISet set = evaluator.evaluateSet(getFirstArg(call));
			final int count;
			if (call.getArgs().size() > 1) {
				Number countArg = evaluator.evaluateNumeric(getSecondArg(call));
				count = FunctionUtil.getMdxIntValue(countArg);
			} else {
				// Without a count, Tail returns just the last element, as if the call were
				// Tail(Set, 1).
				count = 1;
			}
			return Sets.tail(set, count);
		}

		@Override
		public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
			R set = visitor.visitNthArg(call, 0);
			if (call.getArgs().size() > 1) {
				// The result depends on the set. The count is joined to it only through sideEval.
				return visitor.sideEval(set, visitor.visitNthArg(call, 1));
			} else {
				return set;
			}
		}
		
	}


}
