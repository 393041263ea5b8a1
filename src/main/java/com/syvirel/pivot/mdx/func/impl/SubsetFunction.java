package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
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
 * The {@code Subset(Set, Start [, Count])} function: the tuples of the set from the index Start
 * (0 for the first tuple), Count of them, or all the remaining ones when Count is omitted.
 * Head and the two-argument TopCount are resolved to it.
 */
public class SubsetFunction extends AFunction {

	private static final long serialVersionUID = 4925170372213306241L;

	/** Constructor */
	public SubsetFunction() {
		super("Subset");
		registerDefinition(new SubsetFunctionDefinition());
	}

	/**
	 * Definition of {@code Subset(Set, Start [, Count])}.
	 */
	public static class SubsetFunctionDefinition extends ASingleOptionalArgFunctionDefinition {

		/** Constructor */
		public SubsetFunctionDefinition() {
			// The result is a set built from (set, numeric, numeric); the base definition makes
			// the last numeric optional, so both the two- and three-argument forms match.
			super("Subset", FunctionCategory.Set, Syntax.Function, Type.SET, Type.SET, Type.NUMERIC, Type.NUMERIC);
		}

		@Override
		public Collection<ISet> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
			planner.planNumeric(getSecondArg(call));
			// Count is absent in the two-argument form, so it is planned only when given.
			if (call.getArgs().size() > 2) {
				planner.planNumeric(call.getArgs().get(2));
			}
			final Collection<ISet> result = planner.planSet(getFirstArg(call));
			// Only part of the planned set is kept
			planner.getContext().set(ResultFlag.EXACT_MATCH, false);
			return result;
		}

		@Override
		public ISet evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
			// The positions count in the order of the set, so the set is evaluated ordered
			evaluator.getContext().clearOptimizationExecutionFlags();
			final ISet set = evaluator.evaluateSet(getFirstArg(call));
			// A negative start is clamped to 0: Subset(S, -3, 2) starts at the first tuple.
			final int start = Math.max(0, FunctionUtil.getMdxIntValue(evaluator.evaluateNumeric(getSecondArg(call))));
			// Without Count, Integer.MAX_VALUE takes every tuple from start on; a negative count
			// is treated as 0.
			final int count = call.getArgs().size() > 2
					? Math.max(0, FunctionUtil.getMdxIntValue(evaluator.evaluateNumeric(call.getArgs().get(2))))
					: Integer.MAX_VALUE;
			return Sets.subSet(set, start, count);
		}

		@Override
		public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
			// The positions are side-evaluated, like the count of Tail
			R set = visitor.sideEval(visitor.visitNthArg(call, 0), visitor.visitNthArg(call, 1));
			if (call.getArgs().size() > 2) {
				set = visitor.sideEval(set, visitor.visitNthArg(call, 2));
			}
			return set;
		}
	}

}
