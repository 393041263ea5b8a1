/*
 * Implements MDX Intersect of two sets, where a third ALL argument is rejected at resolve. plan
 * intersects every pair of candidate sets from the two arguments. It marks the result as an exact
 * match only when both argument plans were exact. evaluate sets the context's DISTINCT flag unless
 * duplicates are to be kept, evaluates both sets and intersects them.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.ExecutionFlag;
import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.IPlanContext;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.ResultFlag;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.ASingleOptionalArgFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class IntersectFunction extends AFunction {

	private static final long serialVersionUID = 771791504399059881L;

	public IntersectFunction() {
		super("Intersect");
		registerDefinition(new IntersectDefinition());
	}
	
	protected static class IntersectDefinition extends ASingleOptionalArgFunctionDefinition {

		public IntersectDefinition() {
			super("Intersect", FunctionCategory.Set, Syntax.Function, Type.SET, Type.SET, Type.SET, Type.KEYWORD);
		}

		@Override
		public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {
			// The third argument is checked against the ALL keyword and then rejected with
			// MdxException whatever the check gives, so only two-argument calls get past resolve.
			if (arguments.size() > 2) {
				FunctionUtil.matchKeyword(arguments.get(2), resolver.getContext(), CoreFunctionKeyword.ALL, "Intersect");
				// ALL keyword to preserve duplicates is not supported
				throw new MdxException("Intersect with ALL keyword is not supported");
			}

			return super.resolve(arguments, resolver);
		}

		@Override
		public Collection<ISet> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
			IPlanContext context = (IPlanContext) planner.getContext();

			Collection<ISet> sets1 = planner.planSet(getFirstArg(call));
			// EXACT_MATCH is read after each planSet call, before the next one runs. The stored
			// value is the AND of both readings, so the result counts as exact only when both
			// sides are.
			boolean exactMatch = context.has(ResultFlag.EXACT_MATCH);

			Collection<ISet> sets2 = planner.planSet(getSecondArg(call));
			exactMatch &= context.has(ResultFlag.EXACT_MATCH);

			context.set(ResultFlag.EXACT_MATCH, exactMatch);

			// One intersection per pair of candidates: for example, 2 candidate sets by 3 give 6
			// results.
			List<ISet> results = new ArrayList<>(sets1.size() * sets2.size());
			for (ISet set1 : sets1)
				for (ISet set2 : sets2) {
					// Planned intersections never retain duplicates.
					results.add(Sets.intersect(set1, set2, false, false));
				}

			return results;
		}

		@Override
		public ISet evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {

			// ALL keyword retains duplicates unless a distinct result is already required, default behavior removes them.
			final boolean retainDuplicates = call.getArgs().size() > 2 && !((IEvaluationContext) evaluator.getContext()).has(ExecutionFlag.DISTINCT);

			// Set the distinct flag at this level if requested.
			if (!retainDuplicates)
				((IEvaluationContext) evaluator.getContext()).set(ExecutionFlag.DISTINCT, true);

			ISet set1 = evaluator.evaluateSet(getFirstArg(call));
			ISet set2 = evaluator.evaluateSet(getSecondArg(call));

			return Sets.intersect(set1, set2, retainDuplicates, false);
		}

		@Override
		public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor)
				throws MdxException {
			// The call depends on the union of its two set arguments.
			return FunctionUtil.computeArgsUnionDependency(call, visitor, 2);
		}
	}
}
