package com.syvirel.pivot.mdx.func.impl;

import com.selsaren.util.impl.QfsLists;
import com.syvirel.pivot.mdx.IExecutionContext;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IPlanContext;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.ResultFlag;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.eval.impl.Tuples;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.ASingleOptionalArgFunctionDefinition;
import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxDimension;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;
import java.util.Set;

/**
 * Implementation of MDX function <code>LASTPERIODS</code>
 * 
 * <p>
 * 
 * <blockquote>
 * 
 * <pre>
 * LastPeriods(indexCount [, member])
 * </pre>
 * 
 * </blockquote>
 * 
 * <p>
 * Returns a set of members prior to and including a specified member. The
 * number of members in the sub-set is determined by the <i>indexCount</i>. <br>
 * If no member is given as argument, the current member for the TIME dimension
 * is used (Time.CurrentMember).
 */
public class LastPeriodsFunction extends AFunction {

    private static final long serialVersionUID = -3213443331009891112L;

    /**
	 * Constructor.
	 */
	public LastPeriodsFunction() {
		super("LastPeriods");
		registerDefinition(new LastPeriodsFunctionDefinition());
	}

	/**
	 * Evaluates the MDX <code>LastPeriods</code> function.
	 * 
	 * @param index
	 *            Number of members to return.
	 * @param member
	 *            Member used as a reference point.
	 * @return Set of "index" members ending by and including "member".
	 * @throws MdxException
	 *             Exception in case the member is a data member.
	 * 
	 */
	protected ISet evaluateLastPeriods(final int index, final IMdxFixedMember member) throws MdxException {
        assert member != null : "The member should never be null here. The caller is responsible for replacing it with the default value (Time.CurrentMember)";

		IMdxCube cube = member.getHierarchy().getCube();

		ArrayList<ITuple> tuples = new ArrayList<ITuple>();
		// Data members are rejected before the cube is asked for a range.
		if (Members.isDataMember(member)) {
			throw new MdxException(new IllegalArgumentException("Datamembers are not supported as an argument for the LastPeriods function. Was "+member+"."));
		}
		List<? extends IMdxMember> members = cube.getMembersRange(index, member);
		// A positive index reverses the order returned by getMembersRange. Zero or a negative
		// index keeps it as returned.
		boolean revert = index > 0;
		// Index-based reversal is only used on RandomAccess lists, where get() is constant time.
		// On a linked list it would become quadratic.
		if (members instanceof RandomAccess) {
            // We know we can use get() (O(1))
            for (int i = 0, end = members.size(); i < end; ++i) {
				// With end = 3 and revert set, i = 0, 1, 2 reads positions 2, 1, 0.
				tuples.add(Tuples.singleHierarchyTuple(members.get(revert ? end - 1 - i : i)));
			}
		} else {
			// We can only use an iterator, reversed if the index is positive
			Iterator<? extends IMdxMember> iter = revert ? QfsLists.reverseIterator(members) : members.listIterator();
			while (iter.hasNext()) {
				tuples.add(Tuples.singleHierarchyTuple(iter.next()));
			}
		}

		return Sets.fromRandomAccessList(tuples, false);
	}

	/**
	 * Plans the MDX <code>LastPeriods</code> function.
	 * 
	 * @param member
	 *            Member used as a reference point.
	 * @return Singleton set holding the range member of the level of "member".
	 * 
	 */
	protected ISet lastPeriodsPlan(IMdxMember member) {
        assert member != null : "The member should never be null here. The caller is responsible for replacing it with the default value (Time.CurrentMember)";

		// We create a singleton set of tuples with all the level members of the
        // same level as the member, as a range.
		return Sets.singleMemberSet(Members.rangeMemberForLevel(member.getLevel()));
	}

	/**
     * Returns the current member of the default hierarchy of the first Time
     * dimension, taken from the tuple of the specified context.
     * 
     * @param context
     *            execution context to load the current member from. If necessary,
     *            the expression should be planned first.
     * @return the current member of the default hierarchy of the first Time dimension.
     * @throws MdxException if no time dimension is defined
     */
	protected IMdxMember currentTimeMember(IExecutionContext context) throws MdxException {

		final IMdxCube cube = context.getCube();

		// Only the first time dimension is used; any others are ignored.
		IMdxDimension timeDim = MdxUtil.getFirstTimeDimension(cube);

		if (timeDim == null) {
			throw new MdxException(new IllegalStateException("A time dimension needs to be defined to be able to use LastPeriods without a member argument."));
		}

		// The member is read at the ordinal of the time dimension's default hierarchy in the
		// context tuple. Other hierarchies of that dimension are not considered.
		return context.getTuple().getMember(timeDim.getDefaultHierarchy().getOrdinal());
	}

	/**
	 * Function definition of LASTPERIODS. <br>
	 * It includes planning and evaluation.
	 */
	protected class LastPeriodsFunctionDefinition extends ASingleOptionalArgFunctionDefinition {

		/**
		 * Constructor.
		 */
		public LastPeriodsFunctionDefinition() {
			super("LastPeriods", FunctionCategory.Navigation, Syntax.Function, Type.SET, Type.NUMERIC, Type.MEMBER);
		}

		@Override
		public Collection<?> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
			Collection<Number> indexes = planner.planNumeric(getFirstArg(call));
			
			Collection<IMdxMember> members;
			// With a single argument, the member defaults to the current time member. That throws
			// when the cube has no time dimension.
			if (call.getArgs().size() == 1) {
				members = Collections.singletonList(currentTimeMember((IExecutionContext) planner.getContext()));
			} else {
				members = planner.planMember(getSecondArg(call));
			}

			// Each entry is either an empty set or a whole level as a range. Both
			// over-approximate, so EXACT_MATCH is cleared whenever one is added.
			Set<ISet> plan = new HashSet<ISet>();
			for (IMdxMember m : members) {
				if (m == null) {
					plan.add(Sets.emptySet());
					((IPlanContext) planner.getContext()).set(ResultFlag.EXACT_MATCH, false);
				} else if (!m.isCalculated() && indexes.size() > 0) {
					// The whole level of the member is planned, whatever the index value.
					plan.add(lastPeriodsPlan(m));
					((IPlanContext) planner.getContext()).set(ResultFlag.EXACT_MATCH, false);
				}
			}
			return plan;
		}

		@Override
		public Object evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
			Number index = evaluator.evaluateNumeric(getFirstArg(call));

			IMdxFixedMember member;
			if (call.getArgs().size() == 1) {
				member = (IMdxFixedMember) currentTimeMember((IExecutionContext) evaluator.getContext());
			} else {
				member = evaluator.evaluateMember(getSecondArg(call));
			}

			if (member == null) {
				return Sets.emptySet();
			}
			// A fractional index is truncated, so 2.9 gives 2.
			return evaluateLastPeriods(index.intValue(), member);
		}

		@Override
		public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
			R memberDep;
			// Without a member argument, the source hierarchy isn't known from the call. The
			// dependency therefore starts from unknown produced hierarchies.
			if (call.getArgs().size() == 1) {
				memberDep = (R) visitor.unknownProducedHierarchies(visitor.getEmptyDependency());
			} else {
				memberDep = (R) visitor.visitNthArg(call, 1);
			}
			// Produced hierarchies are expanded in both branches before being combined with the
			// index dependency.
			memberDep = (R) visitor.expandProducedHierarchies(memberDep);
			return (R) visitor.sideEval(memberDep, visitor.visitNthArg(call, 0));
		}
	}

}
