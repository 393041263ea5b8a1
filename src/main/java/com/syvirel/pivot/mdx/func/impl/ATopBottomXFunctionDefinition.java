/*
 * Selects part of a set by ranking its tuples on a numeric value, taking a set, a count and an
 * optional value expression as arguments; concrete subclasses supply an early-exit check and the
 * accumulator that decides which tuples are kept and in what order. Planning does not rank
 * anything: for each pair of planned base set and planned count, it returns an empty set for a
 * zero count and otherwise the whole base set, and marks the plan as not an exact match.
 * Evaluation computes the set and the count, offers them to preCheck, then evaluates the value
 * expression for each tuple and feeds each numeric result to the accumulator.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.fwk.impl.Pair;
import com.syvirel.pivot.mdx.ExecutionFlag;
import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExecutionContext;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IPlanContext;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.ResultFlag;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.func.base.impl.ASingleOptionalArgFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.func.base.impl.MatchResult;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.IMatchResult;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.utils.impl.TupleAccumulator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Abstract base of the top/bottom X function definitions
 */
public abstract class ATopBottomXFunctionDefinition extends ASingleOptionalArgFunctionDefinition {

	/**
	 * Whether the function can be matched even without the optional value
	 * parameter
	 */
	protected final boolean matchWithoutValue;

	/**
	 * Constructor
	 * 
	 * @param name
	 * @param matchWithoutValue
	 */
	public ATopBottomXFunctionDefinition(String name, boolean matchWithoutValue) {
		// The three argument types are SET, NUMERIC and VALUE, and the return type is SET; match
		// below decides whether the trailing VALUE argument may be left out.
		super(name, FunctionCategory.Set, Syntax.Function, Type.SET, Type.SET, Type.NUMERIC, Type.VALUE);
		this.matchWithoutValue = matchWithoutValue;
	}

	@Override
	public IMatchResult match(Type[] types) {
		// With matchWithoutValue false, a call giving only the set and the count (two types
		// against three declared) fails here; otherwise the superclass judges the types.
		if (!matchWithoutValue && types.length != argTypes.length) {
			return MatchResult.FAILED_MATCH;
		}
		return super.match(types);
	}

	@Override
	public Collection<ISet> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
		List<ISet> result = new ArrayList<>();
		IExpression numericExpression = getThirdArg(call);
		for (ISet base : planner.planSet(getFirstArg(call))) {
			for (Number count : planner.planNumeric(getSecondArg(call))) {
				// intValue truncates, so a planned count of 0.7 also yields an empty set; a null
				// count falls to the else branch and keeps the whole base set.
				if (count != null && count.intValue() == 0) {
					result.add(Sets.emptySet(base));
				} else {
					// A non-zero count keeps the whole base set as the planned result, after the
					// value expression is planned over that set's tuples.
					FunctionUtil.planEvaluateValueForEach(planner, base, numericExpression);
					result.add(base);
				}
			}
		}
		((IPlanContext) planner.getContext()).set(ResultFlag.EXACT_MATCH, false);
		// Holds one set per (base, count) pair, for example six sets for two bases and three
		// counts; the EXACT_MATCH flag is cleared above because these sets can hold more tuples
		// than evaluation will keep.
		return result;
	}

	/**
	 * 
	 * @param count
	 * @param s
	 *            set
	 * @return non-null set if method evaluation must end or null if method
	 *         evaluation must continue
	 * @throws MdxException
	 */
	protected abstract ISet preCheck(Number count, ISet s) throws MdxException;

	/**
	 * @param count
	 * @return list to fill to get the XToX members matching the query
	 */
	protected abstract TupleAccumulator createCropingList(Number count);

	@Override
	public ISet evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
		// NON_EMPTY is read before the optimization flags are cleared and then put back, so it is
		// the only one of those flags left on while the arguments are evaluated.
		boolean nonEmptyFlag = ((IEvaluationContext) evaluator.getContext()).has(ExecutionFlag.NON_EMPTY);
		((IEvaluationContext) evaluator.getContext()).clearOptimizationExecutionFlags();
		((IEvaluationContext) evaluator.getContext()).set(ExecutionFlag.NON_EMPTY, nonEmptyFlag);

		ISet set = evaluator.evaluateSet(getFirstArg(call));
		Number count = (Number) evaluator.evaluateNumeric(getSecondArg(call));
		// A non-null result from the subclass ends evaluation here, and no value is computed for
		// any tuple.
		ISet prematureResult = preCheck(count, set);
		if (null != prematureResult) {
			return prematureResult;
		} else {

			final IExpression expression = getThirdArg(call);

			((IEvaluationContext) evaluator.getContext()).set(ExecutionFlag.VALUE_EXECUTION, true);

			final TupleAccumulator list = createCropingList(count);

			GenerateFunction.GenerateEvaluator sorter = new GenerateFunction.GenerateEvaluator((IExecutionContext) evaluator.getContext()) {

				@Override
				protected void onTuple(ITuple element) throws MdxException {

					Object evaluatedExpression = evaluator.evaluateValue(expression);
					// A tuple whose value is null is not ranked and cannot appear in the result.
					if (evaluatedExpression != null) {
						if (evaluatedExpression instanceof Number) {
							Pair<ITuple, Number> p = new Pair<ITuple, Number>(element, (Number) evaluatedExpression);
							list.add(p);
						} else if (evaluatedExpression instanceof MdxException) {
							this.exception = (MdxException) evaluatedExpression;
						} else {
							this.exception = new MdxException(
									"Cannot cast " + evaluatedExpression + " to a number. It is of type "
											+ evaluatedExpression.getClass());
						}
					}

				}
			};

			sorter.forEachTuple(set, false);

			if (sorter.getException() != null) {
				throw (MdxException) sorter.getException();
			}

			// If the set was empty or every value was null, the result is an empty set built from
			// the input set.
			if (list.size() == 0) {
				return Sets.emptySet(set);
			}

			ArrayList<ITuple> tuples = list.createList();

			// Keep the order built by the accumulator rather than the natural order
			return Sets.fromRandomAccessList(tuples, false);
		}
	}

	@Override
	public <R extends IExpressionDependency> R computeDependency(IFunctionCall call,
			IExpressionDependencyVisitor<R> visitor) throws MdxException {
		// The set argument is the base dependency; when a third argument is present (more than two
		// args), it is joined as a value evaluation, and the count is added only as a side
		// evaluation.
		R set = visitor.visitNthArg(call, 0);
		if (call.getArgs().size() > 2) {
			set = visitor.joinedEvalAsValue(set, visitor.visitNthArg(call, 2));
		}
		set = visitor.sideEval(set, visitor.visitNthArg(call, 1));
		return set;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// 1231 and 1237 are the values Boolean.hashCode uses, so definitions that differ only in
		// matchWithoutValue hash differently.
		result = prime * result + (matchWithoutValue ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		// Comparing the runtime classes keeps two different subclasses apart even when they share
		// a name and flag.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final ATopBottomXFunctionDefinition other = (ATopBottomXFunctionDefinition) obj;
		if (matchWithoutValue != other.matchWithoutValue) {
			return false;
		}
		return true;
	}

}
