package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.ExecutionFlag;
import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IPlanContext;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.ResultFlag;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.SetBuilder;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Collection;

/**
 * Implementation of the <code>FILTER</code> function which createsa new set filtered according to a
 * condition. The condition should <b>always be expressed relatively to the Empty context</b>.<br/>
 * e.g. With the following member expression,
 * 
 * <pre>
 * <code>
MEMBER [Hierarchy1].MyCalculation AS FILTER([Beer Sales],
                                            [Prices]=10)
 * </code>
 * </pre>
 * 
 * The filter will not work as expected because the left-hand predicate depends on the current
 * context. Instead, an expression like the following one should be preferred to extract the context
 * 
 * <pre>
 * <code>
MEMBER [Hierarchy1].MyCalculation AS FILTER((([Prices].CurrentMember,[Beer Sales]),
                                            ([Prices].GetParent,[Beer Sales])),
                                            [Prices]=10).Item(1)
 * </code>
 * </pre>
 * 
 * Also see {@link com.syvirel.pivot.mdx.func.impl.ContextFunction}
 */
public class FilterFunction extends AFunction {

	private static final long serialVersionUID = -5764155728844997287L;

	/**
	 * Default constructor
	 */
	public FilterFunction() {
		super("Filter");

		registerDefinition(new FilterFunctionDefinition());
	}

	/**
	 * Fixed signature: Filter(Set, Value) returning a set.
	 */
	protected static class FilterFunctionDefinition extends AFixedFunctionDefinition {

		/**
		 * Constructor
		 */
		public FilterFunctionDefinition() {
			super("Filter", FunctionCategory.Set, Syntax.Function, Type.SET, Type.SET, Type.VALUE);
		}

		@Override
		public Collection<ISet> plan(IFunctionCall call, IExpressionPlanner executor)
				throws MdxException {
			// Plans the sets that have to be filtered.
			final Collection<ISet> setsToFilter = executor.planSet(getFirstArg(call));

			// For each of these sets the condition should be planned.
			for (ISet setToFilter : setsToFilter) {
				// The condition is planned against each set that will be filtered.
				FunctionUtil.planEvaluateValueForEach(executor, setToFilter, getSecondArg(call));
			}

			// Any exact match of the condition could not be correctly interpreted by the aggregators
			// anyway.
			((IPlanContext) executor.getContext()).set(ResultFlag.EXACT_MATCH, false);

			return setsToFilter;
		}

		@Override
		public ISet evaluate(IFunctionCall call, final IExpressionEvaluator evaluator)
				throws MdxException {
			// Retrieves the set on which the filter should be applied
			final ISet set = evaluator.evaluateSet(getFirstArg(call));

			// Creates a SetBuilder to hold the filtered tuples.
			final SetBuilder sb = Sets.createBuilder(set)
					.filter(new BooleanFilter(evaluator, getSecondArg(call)));

			// The input order is kept only when the context carries ORDERED; otherwise the
			// builder's default ordering applies.
			if (((IEvaluationContext) evaluator.getContext()).has(ExecutionFlag.ORDERED)) {
				sb.preserveOrder();
			}

			// Tuples pass through the builder's filter as they are added, so only those meeting
			// the condition end up in the result.
			sb.addAll(set);
			return sb.finish();
		}

		/**
		 * The result depends on the set and on the condition evaluated as a value.
		 */
		@Override
		public <R extends IExpressionDependency> R computeDependency(IFunctionCall call,
				IExpressionDependencyVisitor<R> visitor) throws MdxException {
			// If a filter is applied on a set, the expression on which the filter
			// is applied do not impact the filter
			return visitor.joinedEvalAsValue(visitor.visitNthArg(call, 0),
					visitor.visitNthArg(call, 1));
		}

	} // class FilterFunctionDefinition
}
