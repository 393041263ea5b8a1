/*
 * Base for set functions that take one member and return the set of a related member given by the
 * subclass's familyCalculation. plan and evaluate follow the same decision order: a null member
 * gives an empty set, customCondition gives an empty set typed on the member's hierarchy, a
 * regular member gives its related member, and a calculated member is expanded through the cube.
 * plan marks its result as an exact match; evaluate differs only by expanding the related member's
 * tuple through the evaluator.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExecutionContext;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IPlanContext;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.ResultFlag;
import com.syvirel.pivot.mdx.eval.impl.Tuples;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.SetBuilder;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunction;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Base definition of the member family navigation functions.
 * <p>
 *
 */
public abstract class AFamilyFunction extends AFixedFunction {
	private static final long serialVersionUID = -7493669318110082599L;

	/**
	 * Constructor
	 * @param name name of the function
	 */
	public AFamilyFunction(String name) {
		// Property syntax with one MEMBER argument and a SET result.
		super(name, FunctionCategory.Navigation, Syntax.Property, Type.SET, Type.MEMBER);
	}

	/**
	 * Maps a member to the member whose set the function returns; for calculated input the result
	 * is passed on to the cube's expandCalculated.
	 */
	protected abstract IMdxMember familyCalculation(IMdxMember member);


	/**
	 * Returns an empty set typed on the input member's hierarchy when the cube yields null or an
	 * empty list, otherwise the expanded members as one-hierarchy tuples.
	 */
	protected ISet getCalculatedfamily(
			IMdxMember member, IExecutionContext context) {

		List<IMdxFixedMember> family = context.getCube().expandCalculated(familyCalculation(member));

		if(null == family || family.isEmpty()) {
			return Sets.emptySet(Tuples.singleHierarchyTuple(member));
		}

		// preserveOrder keeps the order of the expandCalculated list in the built set.
		SetBuilder builder = Sets.createBuilder(Tuples.singleHierarchyTuple(member)).preserveOrder();

		for(IMdxFixedMember  sib : family) {
			builder.add(Tuples.singleHierarchyTuple(sib));
		}

		return builder.finish();
	}


	@Override
	public Collection<ISet> plan(
			final IFunctionCall call,
			final IExpressionPlanner planner) throws MdxException {

		((IPlanContext) planner.getContext()).set(ResultFlag.EXACT_MATCH, true);


		Collection<IMdxMember> members = planner.planMember(getFirstArg(call));
		List<ISet> result = new ArrayList<ISet>();
		for (IMdxMember member : members) {

			// A null member has no hierarchy to type the set with, hence the untyped empty set.
			if (member == null) {
				result.add(Sets.emptySet());
			} else if (customCondition(member)) {
				result.add(Sets.emptySet(Tuples.singleHierarchyTuple(member)));
			} else if (!member.isCalculated()) {
				// plan returns the related member as a single-member set, whereas evaluate in the
				// same branch expands its tuple through the evaluator.
				result.add(Sets.singleMemberSet(familyCalculation(member)));
			} else {
				ISet children = (getCalculatedfamily(member, (IExecutionContext) planner.getContext()));
				result.add(children);
			}


		}
		return result;

	}

	@Override
	public ISet evaluate(final IFunctionCall call,
			final IExpressionEvaluator evaluator) throws MdxException {

		IMdxMember member = evaluator.evaluateMember(getFirstArg(call));


		if (member == null) {
			return Sets.emptySet();
		} else if (customCondition(member)) {
			return Sets.emptySet(Tuples.singleHierarchyTuple(member));
		} else if (!member.isCalculated()) {
			return evaluator.expandTuple(Tuples.singleHierarchyTuple(familyCalculation(member)));
		} else {
			ISet children = (getCalculatedfamily(member, (IExecutionContext) evaluator.getContext()));
			return null != children ? children : Sets.emptySet(Tuples.singleHierarchyTuple(member));
		}
	}

	/**
	 * Method provided for extensibility.
	 * @param member The member to evaluate.
	 * @return Whether we need to stop here or not.
	 */
	protected abstract boolean customCondition(IMdxMember member);

	@Override
	public <R extends IExpressionDependency> R computeDependency(
			final IFunctionCall call,
			final IExpressionDependencyVisitor<R> visitor)
					throws MdxException {

		// Only the member argument matters, widened to the hierarchies the result can produce.
		return visitor.expandProducedHierarchies(visitor.visitNthArg(call, 0));
	}
}
