/*
 * Implements the Lead navigation function, which moves a member by an integer distance within its
 * level, both for planning (sets of candidate members) and for evaluation (one concrete member).
 * plan tries every pair of planned member and planned distance: fixed members go through lead,
 * which checks the distance with checkDistance and asks the cube for the lead; range members go
 * through leadMember, which shifts each discriminator and rebuilds a range. Whenever a null
 * member, a null distance or a range makes the outcome approximate, plan clears the EXACT_MATCH
 * flag of the planner context.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IPlanContext;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.ResultFlag;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunction;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.IMdxPivotMember;
import com.syvirel.pivot.mdx.meta.IMdxRangeMember;
import com.syvirel.pivot.mdx.meta.impl.MdxRangeMember;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * This function has a special treatment with range members:
 * each discriminator of the range is moved by the given distance,
 * and the results are gathered into a new range member.
 */
public class LeadFunction extends AFixedFunction {

	private static final long serialVersionUID = 528312615647227436L;

	public LeadFunction() {
		// The function returns a member; the first argument is the member to move and the second
		// the numeric distance, which is how getFirstArg and getSecondArg are read below.
		super("Lead", FunctionCategory.Navigation, Syntax.Method, Type.MEMBER, Type.MEMBER, Type.NUMERIC);
	}

	/**
	 * LeadFunction has a special treatment with range member
	 *
	 * @param member
	 * @param distance
	 * @return range member, or {@code null} if no discriminator has a lead
	 * @throws MdxException
	 */
	protected IMdxMember leadMember(IMdxRangeMember member, Number distance) throws MdxException  {
		// An unknown distance could land on any member of the level, so the level-wide member from
		// Members.memberForLevel stands for all of them.
		if (distance == null) {
			return Members.memberForLevel(member.getLevel());
		}
		else {
			// Non-integer distances, as judged by FunctionUtil.isInt, throw an MdxException before
			// any lookup is done.
			int iDistance = checkDistance(distance);
			boolean hasParent = member.getParent() != null;
			IMdxHierarchy hierarchy = member.getHierarchy();

			// A range without discriminators is widened to the whole level.
			if(member.getDiscriminator() == null) {
				return Members.memberForLevel(member.getLevel());
			} else if(member.getDiscriminator() instanceof Collection) {
				// Discriminators cannot be looked up under a parent that is itself a range, so the
				// whole level is used instead.
				if(hasParent && member.getParent().isRange()) {
					return Members.memberForLevel(member.getLevel());
				}
				// The cast holds because a range parent was excluded just above; with no parent
				// this is null and lookups go through the hierarchy.
				IMdxPivotMember parent = (IMdxPivotMember)member.getParent();
				@SuppressWarnings("unchecked")
				Collection <Object> discriminators = (Collection<Object>)member.getDiscriminator();
				// Stays null until at least one discriminator has a lead, so "no lead at all" can
				// be told apart from a non-empty result.
				Collection <Object> resDiscriminators = null;
				IMdxCube cube = hierarchy.getCube();
				for (Object disc : discriminators) {
					assert null != disc : member.toString();
					IMdxPivotMember lookup  = hasParent
							? cube.lookupPivotMember(parent, disc)
							: cube.lookupPivotMember(hierarchy, disc);

					// Discriminators that resolve to no member, or whose lead the cube does not
					// return, are dropped; for a range {a, b} with distance 1 where b has no lead,
					// only the lead of a is kept.
					if(null != lookup) {
						IMdxFixedMember leadM = cube.lead(lookup, iDistance);
						if(null != leadM) {
							if(null == resDiscriminators) {
								// A set, so two discriminators leading onto the same member give
								// one entry.
								resDiscriminators = new HashSet<>();
							}
							resDiscriminators.add(leadM.getDiscriminator());
						}
					}
				}
				if(null == resDiscriminators) {
					// null when no discriminator had a lead; plan adds this null to its results as
					// is.
					return null;
				} else {
					return hasParent
							? new MdxRangeMember(parent, resDiscriminators)
							: new MdxRangeMember(hierarchy, resDiscriminators);
				}
			} else  {
				// Any other kind of discriminator is not handled for a range member.
				throw new IllegalStateException(member.getName());
			}

		}
	}

	/**
	 * Single-member lead shared by plan and evaluate; whatever cube.lead returns, including null,
	 * is passed back unchanged.
	 */
	protected IMdxFixedMember lead(IMdxFixedMember member, Number distance) throws MdxException {
		int iDistance = checkDistance(distance);
		IMdxCube cube = member.getHierarchy().getCube();
		return cube.lead(member, iDistance);
	}

	@Override
	public Collection<IMdxMember> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
		// Both arguments are planned into collections of possible values, and each member is
		// paired with each distance.
		Collection<Number> distances = planner.planNumeric(getSecondArg(call));
		Collection<IMdxMember> members = planner.planMember(getFirstArg(call));

		Set<IMdxMember> results = new  HashSet<>();

		for (IMdxMember argM : members) {
			// A null candidate is kept as a null result and makes the plan inexact.
			if(argM == null) {
				results.add(null);
				((IPlanContext) planner.getContext()).set(ResultFlag.EXACT_MATCH, false);
				continue;
			}
			// Calculated members contribute nothing to the plan.
			if (argM.isCalculated()) {
				continue;
			}
			for (Number distance : distances) {
				if (argM.isRange()) {
					results.add(leadMember( (IMdxRangeMember) argM, distance));
					((IPlanContext) planner.getContext()).set(ResultFlag.EXACT_MATCH, false);
				} else {
					IMdxFixedMember fixedM = (IMdxFixedMember) argM;
					// An unknown distance on a fixed member widens to the whole level, like the
					// range case.
					if(distance == null) {
						results.add(Members.memberForLevel(fixedM.getLevel()));
						((IPlanContext) planner.getContext()).set(ResultFlag.EXACT_MATCH, false);
						continue;
					}
					IMdxFixedMember fm = lead(fixedM, distance);
					// A fixed member with no lead contributes nothing; no null is added here.
					if(null != fm) {
						results.add(fm);
					}
				}
			}
		}

		// When nothing was collected, for example if every member was calculated, the shared null
		// singleton collection is returned instead of an empty set.
		return results.isEmpty()	? FunctionUtil.getNullSingletonCollection()	: results;
	}

	@Override
	public IMdxFixedMember evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
		Number distance = evaluator.evaluateNumeric(getSecondArg(call));
		IMdxFixedMember member = evaluator.evaluateMember(getFirstArg(call));
		// A null member yields null rather than an error.
		if(member == null) {
			return null;
		}
		IMdxFixedMember lead = lead(member, distance);
		return lead;
	}

	@Override
	public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor)
			throws MdxException {
		R member = visitor.visitNthArg(call, 0);
		// The member dependency gets its produced hierarchies expanded before it is combined with
		// the distance dependency through sideEval.
		member = visitor.unsafeExpandProducedHierarchies(member);
		return visitor.sideEval(member, visitor.visitNthArg(call, 1));
	}


	/**
	 * Shared by lead and leadMember; returns distance.intValue() once FunctionUtil.isInt accepts
	 * the value.
	 */
	protected int checkDistance(Number distance) throws MdxException  {
		if(!FunctionUtil.isInt(distance)) {
			throw new MdxException("Invalid distance " + distance + " (expected integer).");
		}
		return distance.intValue();
	}

}
