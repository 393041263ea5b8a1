package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.fwk.IPair;
import com.syvirel.fwk.util.MessageUtil;
import com.syvirel.pivot.mdx.ExecutionFlag;
import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExecutionContext;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionExecutor;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.HierarchizeOrder;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.eval.impl.Tuples;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.SetBuilder;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.func.base.impl.AOptionalArgumentsInSerieFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.impl.HaveDimensionality;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * The goal of this class is to factorize evaluate and plan methods of
 * periodToDate functions. The population of members and levels differ from
 * one function to another.
 */
@SuppressWarnings("rawtypes")
public abstract class AAnyToDateFunctionDefinition extends AOptionalArgumentsInSerieFunctionDefinition {

	/**
	 * Constructor
	 */
	public AAnyToDateFunctionDefinition(String name, Type... argTypes) {
		super(name, FunctionCategory.Navigation, Syntax.Function,
				Type.SET, 0, argTypes);
	}

	/**
	 * Plan.
	 * <p>
	 * All the possible ranges are planned.
	 */
	@Override
	public Collection<? extends ISet> plan(IFunctionCall call,
			IExpressionPlanner planner) throws MdxException {

		// Plan
		// We plan all the date members and levels
		IPair<Collection<IMdxMember>, Collection<IMdxLevel>> populationResult = populateMembersAndLevels(call, new PlannerWrapper(planner));
		// During planning, each argument may give several candidates, and a null member means the
		// end member is not known.
		Collection<IMdxMember> endMemberCandidates = populationResult.getLeft();
		Collection<IMdxLevel> levelCandidates = populationResult.getRight();

		// We cannot ensure that we can evaluate the range. Let's plan all the
		// possible ranges, and let the underlying planner decide if it can be
		// executed or not.
		Collection<ISet> toPlan = new ArrayList<>();
		// Every level is paired with every end member, and each pair adds at most one set to plan.
		for (IMdxLevel levCand : levelCandidates) {

			for (IMdxMember endMemCand : endMemberCandidates) {
				// A null end member produces an empty set that carries only the level's hierarchy.
				if (null == endMemCand) {
					// We do not know where to stop: We produce the level.
					// everything will be planned
					// TODO we do not know whether we should produce its
					// ancestor on
					// each parent hierarchies to be sure to find it
					toPlan.add(Sets.<ITuple> emptySet(HaveDimensionality.fromHierarchies(levCand.getHierarchy())));
					continue;
				}

				// Pairs on different hierarchies add nothing; if no pair shares a hierarchy, the
				// check after the loops throws.
				if (levCand.getHierarchy().getOrdinal() == endMemCand.getHierarchy().getOrdinal()) {

					if (endMemCand.isCalculated()) {
						// Invalid case
						// TODO should we produce an error ?
						// we do not know which member to take
						// TODO we do not know whether we should produce its
						// ancestor on
						// each parent hierarchies to be sure to find it
						toPlan.add(Sets.<ITuple> emptySet(HaveDimensionality.fromHierarchies(levCand.getHierarchy())));
						continue;
					}

					// Number of levels between the requested level and the end member's level. For
					// example, an end member at level ordinal 3 and a level at ordinal 1 give 2. A
					// negative value means the level lies below the end member.
					int ancestorDist = endMemCand.getLevel().getOrdinal() - levCand.getOrdinal();
					if (ancestorDist < 0) {
						// TODO we need to produce all ancestors from the end
						// level to the lowest aggregated level
						toPlan.add(Sets.<ITuple> emptySet(Tuples.singleHierarchyTuple(endMemCand)));
						continue;
					}

					// We produce the range of level members on the same
					// ancestor
					// as the end member
					IMdxMember ancestor = Members.getParent(endMemCand, ancestorDist);
					// This is the same range member that evaluation builds, so what is planned
					// matches what is later expanded.
					toPlan.add(Sets.singleMemberSet(Members.quickDrilldown(ancestor, ancestorDist)));
				}
			}
		}

		// At least one level and end member pair must share a hierarchy.
		if (toPlan.isEmpty()) {
			throw new MdxException(MessageUtil.formMessage("activepivot-mdx", "NO_COMMON_HIERARCHIES", call));
		}

		return toPlan;
	}

	/**
	 * Evaluate.
	 */
	@Override
	public ISet evaluate(IFunctionCall call, IExpressionEvaluator evaluator)
			throws MdxException {

		IPair<Collection<IMdxMember>, Collection<IMdxLevel>> populationResult = populateMembersAndLevels(call, new EvaluatorWrapper(evaluator));

		// To populate the result, we clearly need one level and one end member.
		final IMdxMember endMember = populationResult.getLeft().iterator().next();
		// EvaluatorWrapper returns one-element lists, so the first element on each side is the
		// only one; the member may still be null.
		final IMdxLevel level = populationResult.getRight().iterator().next();

		if (null == endMember) {
			// We do not know where to stop: We produce the level.
			return Sets.<ITuple> emptySet(HaveDimensionality.fromHierarchies(level.getHierarchy()));
		}

		// Now we need to check if the level hierarchy is the same as
		// the endMember hierarchy!!
		if (level.getHierarchy().getOrdinal() != endMember.getHierarchy().getOrdinal()) {
			// This is an error
			// "The second argument specifies a different hierarchy than the one in the date member."
			throw new MdxException(MessageUtil.formMessage("activepivot-mdx", "NO_COMMON_HIERARCHIES", call));
		}

		if (endMember.isCalculated()) {
			// Invalid case
			// TODO should we produce an error ?
			// we do not know which member to take
			// TODO we do not know whether we should produce its ancestor on
			// each parent hierarchies to be sure to find it
			return Sets.<ITuple> emptySet(HaveDimensionality.fromHierarchies(level.getHierarchy()));
		}

		// TODO check if the level is valid (ie a ancestor of endMember or at
		// least in the same hierarchy)
		int ancestorDist = endMember.getLevel().getOrdinal() - level.getOrdinal();
		// A level below the end member gives an empty set shaped like the end member, the same as
		// in planning.
		if (ancestorDist < 0) {
			// TODO we need to produce all ancestors from the end level to the
			// lowest aggregated level
			return Sets.<ITuple> emptySet(Tuples.singleHierarchyTuple(endMember));
		}

		// We produce the range of level members on the same ancestor
		// as the end member
		IMdxMember ancestor = Members.getParent(endMember, ancestorDist);
		// Go up ancestorDist levels, then drill back down by the same distance; this mirrors the
		// planning step.
		IMdxMember rangeMemberToFilter = Members.quickDrilldown(ancestor, ancestorDist);

		// Range on one hierarchy
		ITuple toExpand = Tuples.singleHierarchyTuple(rangeMemberToFilter);

		// And filter the result of expansion
		SetBuilder builder = Sets.createBuilder(toExpand);
		// Tuple order is kept only when the context asks for it.
		if (((IEvaluationContext) evaluator.getContext()).has(ExecutionFlag.ORDERED)) {
			builder.preserveOrder();
		}
		// Tuples are filtered up to endMember in hierarchical order; no start member is given.
		RangeFunction.RangeFilter filter = new RangeFunction.RangeFilter(null, endMember, new HierarchizeOrder());
		builder.filter(filter);

		// Expand tuples
		builder.addAll(evaluator.expandTuple(toExpand));

		// The filter must be set before the tuples are added so that it applies to them.
		return builder.finish();
	}

	/**
	 * Used by both planning and evaluation. Evaluation reads only the first element of each
	 * collection and fails if either collection is empty.
	 */
	protected abstract IPair<Collection<IMdxMember>, Collection<IMdxLevel>> populateMembersAndLevels(
			IFunctionCall call, AExpressionExecutor<?> executor)
					throws MdxException;

	/**
	 * Dependency.
	 */
	@Override
	public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {

		R tempResult = null;
		// With no arguments, the produced hierarchies cannot be derived from the call.
		if (call.getArgs().isEmpty()) {
			tempResult = (R) visitor.unknownProducedHierarchies(visitor.getEmptyDependency());
		} else {
			tempResult = FunctionUtil.computeArgsUnionDependency(call, visitor, 2);
		}

		// Produced hierarchies are always expanded, whichever branch built the dependency.
		return (R) visitor.expandProducedHierarchies(tempResult);
	}

	/**
	 * Gives planners and evaluators one interface, so populateMembersAndLevels is written once for
	 * both.
	 */
	protected abstract class AExpressionExecutor<E extends IExpressionExecutor<? extends IExecutionContext, ?>> {

		protected final E delegate;

		protected AExpressionExecutor(E delegate) {
			super();
			this.delegate = delegate;
		}

		protected abstract Collection<IMdxMember> executeMember(IExpression expression) throws MdxException;

		protected abstract Collection<IMdxLevel> executeLevel(IExpression expression) throws MdxException;

		protected IExecutionContext getContext() {
			return delegate.getContext();
		}

	}

	protected class PlannerWrapper extends AExpressionExecutor<IExpressionPlanner> {

		protected PlannerWrapper(IExpressionPlanner planner) {
			super(planner);
		}

		@Override
		protected Collection<IMdxMember> executeMember(IExpression expression) throws MdxException {
			return delegate.planMember(expression);
		}

		@Override
		protected Collection<IMdxLevel> executeLevel(IExpression expression)
				throws MdxException {
			return delegate.planLevel(expression);
		}

	}

	/**
	 * <p>
	 * Wraps an evaluator on an expression to expose the common interface with
	 * a planner.
	 * <p>
	 * 
	 */
	protected class EvaluatorWrapper extends AExpressionExecutor<IExpressionEvaluator> {

		protected EvaluatorWrapper(IExpressionEvaluator planner) {
			super(planner);
		}

		@Override
		protected Collection<IMdxMember> executeMember(IExpression expression)
				throws MdxException {
			// Collections.singletonList accepts null, so a null member reaches the callers' null
			// checks as a null element.
			return Collections.<IMdxMember> singletonList(delegate.evaluateMember(expression));
		}

		@Override
		protected Collection<IMdxLevel> executeLevel(IExpression expression)
				throws MdxException {
			return Collections.<IMdxLevel> singletonList(delegate.evaluateLevel(expression));
		}

	}

}
