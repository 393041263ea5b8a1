/*
 * Implements the MDX Descendants function through four definitions, one for each pairing of a
 * member or set first argument with a level or numeric second argument. Each definition has two
 * paths. `plan` turns planned argument values into candidate sets, built from the range logic even
 * for LEAVES, and records in the plan context whether they match exactly. `evaluate` computes the
 * real result. Both paths map the optional third keyword to a DescFlag. Non-LEAVES results are
 * built by `doRangeDescendants` and then passed through `evaluator.expandSet`. LEAVES results come
 * from `doLeafDescendants`, which asks the cube for leaves and expands the tuple at the target
 * depth itself.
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
import com.syvirel.pivot.mdx.eval.impl.AllowRecyclingProcedure;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.eval.impl.Tuples;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.SetBuilder;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.AOptionalArgumentsInSerieFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.impl.HaveDimensionality;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.IFunctionKeyword;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.statement.impl.Literal;
import com.syvirel.pivot.mdx.statement.impl.UnresolvedFunctionCall;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Function <code>Descendants</code>
 */
public class DescendantsFunction extends AFunction {

	private static final long serialVersionUID = 3317553009539064741L;

	/**
	 * Registers the member/level, member/number, set/level and set/number definitions under the
	 * single name "Descendants".
	 */
	public DescendantsFunction() {
		super("Descendants");

		registerDefinition(new MemberLevelDescendantsFunctionDefinition());
		registerDefinition(new MemberNumberDescendantsFunctionDefinition());
		registerDefinition(new SetLevelDescendantsFunctionDefinition());
		registerDefinition(new SetNumberDescendantsFunctionDefinition());
	}

	/**
	 * Selects which levels below a member end up in the result, relative to a target distance. In
	 * `doRangeDescendants`, BEFORE covers the member and the levels above the target, SELF covers
	 * the target level and AFTER covers the levels below it. LEAVES behaves like SELF_AND_BEFORE
	 * on the range path.
	 */
	public enum DescFlag {
		AFTER,
		BEFORE,
		BEFORE_AND_AFTER,
		LEAVES,
		SELF,
		SELF_AND_AFTER,
		SELF_AND_BEFORE,
		SELF_BEFORE_AFTER;
	}

	/**
	 * Maps the keyword argument to a flag by its index in the array passed to `whichKeyword`, so
	 * the case numbers must stay in the same order as that array.
	 */
	protected static DescFlag getDescFlag(IExpression exp) throws MdxException {
		switch (FunctionUtil.whichKeyword(
				exp,
				new IFunctionKeyword[] {
						CoreFunctionKeyword.AFTER,
						CoreFunctionKeyword.BEFORE,
						CoreFunctionKeyword.BEFORE_AND_AFTER,
						CoreFunctionKeyword.LEAVES,
						CoreFunctionKeyword.SELF,
						CoreFunctionKeyword.SELF_AND_AFTER,
						CoreFunctionKeyword.SELF_AND_BEFORE,
						CoreFunctionKeyword.SELF_BEFORE_AFTER },
				"Descendants")) {
		case 0:
			// "AFTER"
			return DescFlag.AFTER;
		case 1:
			// "BEFORE"
			return DescFlag.BEFORE;
		case 2:
			// "BEFORE_AND_AFTER"
			return DescFlag.BEFORE_AND_AFTER;
		case 3:
			// "LEAVES"
			return DescFlag.LEAVES;
		case 4:
			// "SELF"
			return DescFlag.SELF;
		case 5:
			// "SELF_AND_AFTER"
			return DescFlag.SELF_AND_AFTER;
		case 6:
			// "SELF_AND_BEFORE"
			return DescFlag.SELF_AND_BEFORE;
		// Index 7, and any other value `whichKeyword` returns, ends up here.
		default:
			// "SELF_BEFORE_AFTER"
			return DescFlag.SELF_BEFORE_AFTER;
		}
	}

	/**
	 * The default flag depends on how many arguments are present. With one argument it is
	 * SELF_BEFORE_AFTER, so with distance 0 the result is the member plus every level under it.
	 * With two arguments it is SELF, only the target level. With three or more, the third argument
	 * is parsed as a keyword.
	 */
	protected static DescFlag getDescFlag(IFunctionCall funCall) throws MdxException {
		if (funCall.getArgs().size() == 2) {
			return DescFlag.SELF;
		} else if (funCall.getArgs().size() == 1) {
			return DescFlag.SELF_BEFORE_AFTER;
		} else {
			return getDescFlag(funCall.getArgs().get(2));
		}
	}

	/**
     * Returns the descendants of a set along a range
     *
     * @param set
     * set evaluation input set
     * @param level
     * ending level
     * @param descFlag
     * type of inclusion
     * @return the descendants
     * @throws MdxException
     */
	protected static ISet rangeDescendants(ISet set, final IMdxLevel level, final DescFlag descFlag) throws MdxException {

		// Hierarchy validation
		checkSet(set);

		// Empty set shortcut
		if(set.getHierarchyCount() == 0)
			return set;

		// Level hierarchy validation
		checkLevel(set, level);

		// The set is validated first: more than one hierarchy throws, and an empty dimensionality
		// is returned unchanged. A distinct builder then collects each member's range, so
		// overlapping ranges of a parent and its child in the input add no duplicates.
		final SetBuilder sb = Sets.createBuilder(set).dontClone().distinct();
		set.forEachMember(0, new AllowRecyclingProcedure<IMdxMember>() {
			@Override
			public boolean execute(IMdxMember element) {
				// A null level means "the member's own level", which gives distance 0. A level
				// above the member gives a negative distance, and `doRangeDescendants` adds
				// nothing for that member.
				IMdxLevel actLevel = level != null ? level : element.getLevel();
				// No clone
				doRangeDescendants(sb, element, actLevel.getOrdinal() - element.getLevel().getOrdinal(), descFlag);
				return true;
			}
		}, false);

		return sb.finish();
	}

	/**
     * Returns the descendants of a set along a range
     *
     * @param set
     * set evaluation input set
     * @param distance
     * distance for the descendants
     * @param descFlag
     * type of inclusion
     * @return the descendants
     * @throws MdxException
     */
	protected static ISet rangeDescendants(ISet set, final int distance, final DescFlag descFlag) throws MdxException {

		// Hierarchy validation
		checkSet(set);

		// Empty set shortcut
		if(set.getHierarchyCount() == 0)
			return set;

		// A negative distance yields an empty set with the input's dimensionality rather than an
		// error.
		if(distance < 0)
			return Sets.emptySet(set);

		final SetBuilder sb = Sets.createBuilder(set).dontClone().distinct();
		set.forEachMember(0, new AllowRecyclingProcedure<IMdxMember>() {
			@Override
			public boolean execute(IMdxMember member) {
				// No clone
				doRangeDescendants(sb, member, handleOutOfRangeDistance(member, distance), descFlag);
				return true;
			}
		}, false);

		return sb.finish();
	}

	/**
	 * Caps the distance at the number of levels remaining below the member's depth. For example,
	 * with 4 levels, depth 2 and distance 10, the result is min(10, 4 - 2) = 2. This is how an
	 * Integer.MAX_VALUE distance becomes usable.
	 */
	protected static int handleOutOfRangeDistance(IMdxMember member, int distance) {
		return Math.min(distance, member.getHierarchy().getLevelCount() - member.getDepth());
	}

	/**
	 * Single-member form of the numeric range. It builds its result dimensionality from the
	 * member's hierarchy, because there is no input set to copy it from.
	 */
	protected static ISet rangeDescendants(IMdxMember member, int distance, DescFlag descFlag) throws MdxException {
		if(distance < 0)
			return Sets.emptySet(HaveDimensionality.fromHierarchies(member.getHierarchy()));

		SetBuilder sb = Sets.createBuilder(HaveDimensionality.fromHierarchies(member.getHierarchy())).dontClone().distinct();

		doRangeDescendants(sb, member, handleOutOfRangeDistance(member, distance), descFlag);

		return sb.finish();
	}

	/**
	 * Adds one single-hierarchy tuple per included level, walking down with
	 * `Members.quickDrilldown`. Example with 4 levels, a member at ordinal 1, distance 1 and
	 * SELF_BEFORE_AFTER: the before loop adds the member and drills once, self adds the drilled
	 * tuple, then maxDistance = 4 - 2 = 2 and the after loop runs for i = 2, giving tuples at
	 * ordinals 1, 2 and 3.
	 */
	protected static void doRangeDescendants(SetBuilder builder, IMdxMember member, int distance, DescFlag descFlag) {
		// A negative distance is a no-op, so callers may pass unclamped level differences.
		if(distance < 0)
			return;

		// Before?
		boolean before;
		switch (descFlag) {
		case BEFORE:
		case BEFORE_AND_AFTER:
		case SELF_AND_BEFORE:
		case SELF_BEFORE_AFTER:
		case LEAVES:
			before = true;
			break;
		default:
			before = false;
		}

		// Self?
		boolean self;
		switch (descFlag) {
		case SELF_AND_BEFORE:
		case SELF_BEFORE_AFTER:
		case LEAVES:
		case SELF:
		case SELF_AND_AFTER:
			self = true;
			break;
		default:
			self = false;
		}

		// After?
		boolean after = descFlag == DescFlag.AFTER
				|| descFlag == DescFlag.BEFORE_AND_AFTER
				|| descFlag == DescFlag.SELF_AND_AFTER
				|| descFlag == DescFlag.SELF_BEFORE_AFTER;

		// `tmpMember` is the running drilled position. Self and after continue from where the
		// before loop stopped, so these three steps must stay in this order.
		IMdxMember tmpMember = member;

		// down to level (direct path)
		for (int i=0; i<distance; i++) {
			if (before) {
				builder.add(Tuples.singleHierarchyTuple(tmpMember));
			}
			tmpMember = Members.quickDrilldown(tmpMember);
		}
		// Add self
		if (self || (before && distance == 0)) {
			// With before and distance 0 the loop adds nothing, so this line is what makes BEFORE
			// include the member itself at distance 0.
			builder.add(Tuples.singleHierarchyTuple(tmpMember));
		}
		// Add after
		int maxDistance = member.getHierarchy().getLevelCount() - (member.getLevel().getOrdinal() + 1);
		// maxDistance counts the levels below the member. The after loop drills one level per step
		// from distance + 1 down to the bottom.
		if (after) {
			for (int i = distance + 1; i <= maxDistance; i++) {
				tmpMember = Members.quickDrilldown(tmpMember);
				builder.add(Tuples.singleHierarchyTuple(tmpMember));
			}
		}

	}

	/**
	 * Numeric LEAVES over a set. Each member is cast to IMdxFixedMember, so a set holding any
	 * other member kind fails with ClassCastException.
	 */
	protected static ISet leafDescendants(final IExpressionEvaluator evaluator, ISet set, final int distance) throws MdxException {

		// Hierarchy validation
		checkSet(set);

		// Empty set shortcut
		if(set.getHierarchyCount() == 0)
			return set;

		// A negative distance yields an empty set with the input's dimensionality, matching the
		// range variant.
		if(distance < 0)
			return Sets.emptySet(set);

		final SetBuilder sb = Sets.createBuilder(set).dontClone().distinct();

		set.forEachMember(0, new AllowRecyclingProcedure<IMdxMember>() {
			@Override
			public boolean execute(IMdxMember member) {
				// No shallow clone !!!
				doLeafDescendants(evaluator, sb, (IMdxFixedMember)member, handleOutOfRangeDistance(member, distance));
				return true;
			}
		}, false);

		return sb.finish();
	}

	/**
	 * Level form of LEAVES. Unlike the range variant, a null level is not accepted: it fails the
	 * assertion when assertions are enabled.
	 */
	protected static ISet leafDescendants(final IExpressionEvaluator evaluator, ISet set, final IMdxLevel level) throws MdxException {
		assert null != level : "level is null";

		// Hierarchy validation
		checkSet(set);

		// Empty set shortcut
		if(set.getHierarchyCount() == 0)
			return set;

		// Level hierarchy validation
		checkLevel(set, level);

		final SetBuilder sb = Sets.createBuilder(set).dontClone().distinct();

		set.forEachMember(0, new AllowRecyclingProcedure<IMdxMember>() {
			@Override
			public boolean execute(IMdxMember member) {
				// No shallow clone !!!
				int distance = level.getOrdinal() - member.getLevel().getOrdinal();
				// Members already below the level are skipped here rather than producing an empty
				// contribution downstream.
				if (distance >= 0) {
					doLeafDescendants(evaluator, sb, (IMdxFixedMember)member, distance);
				}
				return true;
			}
		}, false);

		return sb.finish();
	}

	/**
	 * Single-member LEAVES. A negative distance gives an empty set, otherwise the distance is
	 * clamped before the work is delegated.
	 */
	protected static ISet leafDescendants(IExpressionEvaluator evaluator, IMdxFixedMember member, int distance) throws MdxException {
		if(distance < 0)
			return Sets.emptySet(HaveDimensionality.fromHierarchies(member.getHierarchy()));

		SetBuilder sb = Sets.createBuilder(HaveDimensionality.fromHierarchies(member.getHierarchy())).dontClone().distinct();

		doLeafDescendants(evaluator, sb, member, handleOutOfRangeDistance(member, distance));

		return sb.finish();
	}

	/**
	 * Collects leaves from the member's depth down to just above the target, plus every member at
	 * the target depth. Example: depth 1, distance 3 and 4 levels. The member is added if it is a
	 * leaf. Then `retrieveLeaves` is called with bounds 1 and 2, since 1 + 3 - 2 = 2 <= 4. Finally
	 * the tuple drilled 3 levels down is expanded by the evaluator.
	 */
	protected static void doLeafDescendants(IExpressionEvaluator evaluator, SetBuilder builder, IMdxFixedMember member, int distance) {

		// At distance 0 the result is the member alone, whether or not it is a leaf.
		if(0 == distance) {
			builder.add(Tuples.singleHierarchyTuple(member));
			return;
		}

		// Retrieve hierarchy leaves
		IMdxHierarchy hierarchy = member.getHierarchy();
		IMdxCube cube = hierarchy.getCube();
		// A leaf member counts as its own leaf descendant when distance is positive.
		if (cube.isLeaf(member)) {
			builder.add(Tuples.singleHierarchyTuple(member));
		}

		// Check if member has children only if not a leaf
		if (member.getDepth() == hierarchy.getLevelCount())
			return;

		// First add any leaves found above distance level
		if (distance > 1 && (member.getDepth() + distance - 2) <= hierarchy.getLevelCount()) {
			// Called only for distance > 1, so the range between depth and depth + distance - 2 is
			// not empty.
			List<IMdxFixedMember> leaves = cube.retrieveLeaves(hierarchy, member, member.getDepth(), member.getDepth() + distance - 2);
			for (IMdxFixedMember leaf : leaves) {
				builder.add(Tuples.singleHierarchyTuple(leaf));
			}
		}

		// Add every member at distance-level
		ISet levelSet = evaluator.expandTuple(Tuples.singleHierarchyTuple(Members.quickDrilldown(member, distance)));
		// The target-depth members come from `expandTuple` rather than `retrieveLeaves`, so they
		// are included whether or not they are leaves.
		builder.addAll(levelSet);
	}

	/**
	 * Handles a set with a numeric distance: `Descendants(set[, n[, flag]])`.
	 */
	protected static class SetNumberDescendantsFunctionDefinition extends ADescendantsFunctionDefinition {

		public SetNumberDescendantsFunctionDefinition() {
			super(Type.SET, Type.NUMERIC);
		}

		@Override
		public Collection<ISet> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {

			// With no distance, planning uses the single distance 0, the same default `evaluate`
			// uses.
			Collection<Number> distances = hasNonEmptySecondArg(call) ? planner.planNumeric(getSecondArg(call)) : Collections.singleton(0);
			Collection<ISet> sets = planner.planSet(getFirstArg(call));
			DescFlag descFlag = getDescFlag(call);

			List<ISet> results = new ArrayList<>();

			for (ISet set : sets) {

				for (Number distance : distances) {
					// A null planned distance is treated as unknown. The plan then lists one
					// candidate per possible distance, from 0 to the level count of the set's
					// first hierarchy minus one.
					if (distance == null) {
						for (int i = 0; i < set.getHierarchy(0).getLevelCount(); i++) {
							results.add(rangeDescendants(set, i, descFlag));
						}
					} else {
						checkDistance(distance);
						results.add(rangeDescendants(set, distance.intValue(), descFlag));
					}
				}
			}

			// LEAVES was planned with range logic, while its real result depends on cube leaf
			// data, so the plan is marked as not an exact match. Other flags leave EXACT_MATCH
			// untouched.
			if (DescFlag.LEAVES == descFlag) {
				((IPlanContext) planner.getContext()).set(ResultFlag.EXACT_MATCH, false);
			}

			return results;
		}

		@Override
		public ISet evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {

			// Evaluate separately arguments
			boolean wasNonEmpty = ((IEvaluationContext) evaluator.getContext()).hasAndSet(ExecutionFlag.NON_EMPTY, false);
			// Both arguments are evaluated with NON_EMPTY switched off, and the previous value is
			// restored afterwards. The descendants computation itself then runs under the caller's
			// flag.
			ISet set = evaluator.evaluateSet(getFirstArg(call));
			Number distance = hasNonEmptySecondArg(call) ? evaluator.evaluateNumeric(getSecondArg(call)) : 0;

			// Check arguments
			checkDistance(distance);

			// Restore non empty flag
			((IEvaluationContext) evaluator.getContext()).set(ExecutionFlag.NON_EMPTY, wasNonEmpty);

			// Evaluate actual range descendants
			DescFlag descFlag = getDescFlag(call);
			// The range path produces drilled tuples that still need `expandSet`. The LEAVES path
			// already expands inside `doLeafDescendants`.
			if (descFlag != DescFlag.LEAVES) {
				return evaluator.expandSet(rangeDescendants(set, distance.intValue(), descFlag));
			} else {
				return leafDescendants(evaluator, set, distance.intValue());
			}
		}
	}

	/**
	 * Handles a set with a target level: `Descendants(set[, level[, flag]])`.
	 */
	protected static class SetLevelDescendantsFunctionDefinition extends ADescendantsFunctionDefinition {

		public SetLevelDescendantsFunctionDefinition() {
			super(Type.SET, Type.LEVEL);
		}

		@Override
		public Collection<ISet> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {

			// A missing level plans as a single null, which `rangeDescendants` reads as each
			// member's own level.
			Collection<IMdxLevel> levels = hasNonEmptySecondArg(call) ? planner.planLevel(getSecondArg(call)) : Collections.singleton(null);
			Collection<ISet> sets = planner.planSet(getFirstArg(call));
			DescFlag descFlag = getDescFlag(call);

			List<ISet> results = new ArrayList<>(sets.size() * levels.size());

			for (ISet set : sets) {
				for (IMdxLevel level : levels) {
					results.add(rangeDescendants(set, level, descFlag));
				}
			}

			if (DescFlag.LEAVES == descFlag) {
				((IPlanContext) planner.getContext()).set(ResultFlag.EXACT_MATCH, false);
			}

			return results;
		}

		@Override
		public ISet evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {

			// Evaluate separately arguments
			boolean wasNonEmpty = ((IEvaluationContext) evaluator.getContext()).hasAndSet(ExecutionFlag.NON_EMPTY, false);
			ISet set = evaluator.evaluateSet(getFirstArg(call));
			// A missing level stays null here. On the range path that means distance 0 for every
			// member. On the LEAVES path it reaches the non-null assertion in `leafDescendants`.
			IMdxLevel level = hasNonEmptySecondArg(call) ? evaluator.evaluateLevel(getSecondArg(call)) : null;

			// Restore non empty flag
			((IEvaluationContext) evaluator.getContext()).set(ExecutionFlag.NON_EMPTY, wasNonEmpty);

			// Evaluate actual range descendants
			DescFlag descFlag = getDescFlag(call);
			if (descFlag != DescFlag.LEAVES) {
				return evaluator.expandSet(rangeDescendants(set, level, descFlag));
			} else {
				return leafDescendants(evaluator, set, level);
			}
		}
	}

	/**
	 * Handles a member with a numeric distance. The planned or evaluated number is used directly
	 * as the distance.
	 */
	protected static class MemberNumberDescendantsFunctionDefinition extends AMemberDescendantsFunctionDefinition<Number> {
		public MemberNumberDescendantsFunctionDefinition() {
			super(Type.NUMERIC);
		}

		@Override
		protected Number toDistance(IMdxMember member, Number secondArg) {
			// Passes through null from the planner, which triggers enumeration of every distance
			// in `plan`.
			return secondArg;
		}

		@Override
		protected Collection<Number> planSecondArg(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
			return hasNonEmptySecondArg(call) ? planner.planNumeric(getSecondArg(call)) : Collections.singleton(0);
		}

		@Override
		protected Number evaluateDistance(IFunctionCall call, IExpressionEvaluator evaluator, IMdxMember member) throws MdxException {
			return hasNonEmptySecondArg(call) ? evaluator.evaluateNumeric(getSecondArg(call)) : 0;
		}
	}

	/**
	 * Handles a member with a target level, converting the level to the ordinal difference from
	 * the member's level.
	 */
	protected static class MemberLevelDescendantsFunctionDefinition extends AMemberDescendantsFunctionDefinition<IMdxLevel> {

		public MemberLevelDescendantsFunctionDefinition() {
			super(Type.LEVEL);
		}

		@Override
		protected Number toDistance(IMdxMember member, IMdxLevel level) throws MdxException {
			// A null level, whether the argument is absent or the planner returned null, maps to
			// 0. This variant therefore never reaches the null-distance enumeration in `plan`.
			if (null == level)
				return 0;

			if (!level.getHierarchy().equals(member.getHierarchy())) {
				throw new MdxException("Incompatible level and member (" + level + " and " + member + ") for function "
						+ "Descendants");
			}
			// Example: member at ordinal 1, level at ordinal 3, distance 2. A level above the
			// member gives a negative distance, and the range methods turn that into an empty set.
			return level.getOrdinal() - member.getLevel().getOrdinal();
		}

		@Override
		protected Collection<IMdxLevel> planSecondArg(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
			return hasNonEmptySecondArg(call) ? planner.planLevel(getSecondArg(call)) : Collections.<IMdxLevel> singleton(null);
		}

		@Override
		protected Number evaluateDistance(IFunctionCall call, IExpressionEvaluator evaluator, IMdxMember member) throws MdxException {
			// Defaulting to the member's own level yields distance 0.
			IMdxLevel level = hasNonEmptySecondArg(call) ? evaluator.evaluateLevel(getSecondArg(call)) : member.getLevel();
			return level.getOrdinal() - member.getLevel().getOrdinal();
		}
	}

	/**
	 * Shared plan and evaluate logic for member first arguments. Subclasses supply the planned
	 * second-argument values, convert them to distances, and evaluate the distance.
	 */
	protected abstract static class AMemberDescendantsFunctionDefinition<E> extends ADescendantsFunctionDefinition {

		public AMemberDescendantsFunctionDefinition(Type secondArg) {
			super(Type.MEMBER, secondArg);
		}

		@Override
		public Collection<ISet> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {

			DescFlag descFlag = getDescFlag(call);
			Collection<E> secondArgs = planSecondArg(call, planner);
			IExpression memberExpression = getFirstArg(call);
			Collection<IMdxMember> members = planner.planMember(memberExpression);

			// Exactness requires the first argument to resolve to a fixed member statically and
			// the flag not to be LEAVES. Unlike the set definitions, EXACT_MATCH is set in both
			// directions.
			boolean exactMatch = FunctionUtil.asFixedMember(memberExpression) != null && DescFlag.LEAVES != descFlag;

			List<ISet> results = new ArrayList<>(members.size() * secondArgs.size());

			for (IMdxMember member : members) {
				// A member the planner could not determine contributes an empty, dimensionless set
				// instead of failing.
				if (member == null) {
					results.add(Sets.emptySet());
				} else {
					for (E secondArg : secondArgs) {
						Number distance = toDistance(member, secondArg);

						if (distance == null) {
							// Unknown distance: one candidate per remaining level. For example, a
							// member at ordinal 1 in a 4-level hierarchy gives distances j = 0, 1
							// and 2.
							for (int i = member.getLevel().getOrdinal(), j = 0; i < member.getHierarchy().getLevelCount(); i++, j++) {
								results.add(rangeDescendants(member, j, descFlag));
							}
						} else {
							checkDistance(distance);
							results.add(rangeDescendants(member, distance.intValue(), descFlag));
						}

					}
				}
			}

			((IPlanContext) planner.getContext()).set(ResultFlag.EXACT_MATCH, exactMatch);

			return results;
		}

		protected abstract Number toDistance(IMdxMember member, E secondArg) throws MdxException;

		protected abstract Collection<E> planSecondArg(IFunctionCall call, IExpressionPlanner planner) throws MdxException;

		@Override
		public ISet evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {

			IMdxFixedMember member = evaluator.evaluateMember(getFirstArg(call));

			// A null member evaluates to an empty set. The NON_EMPTY flag is not altered here,
			// unlike in the set definitions.
			if(member == null)
				return Sets.emptySet();

			// The distance is checked as an integer before `intValue()`, so fractional values are
			// rejected rather than truncated.
			Number distance = evaluateDistance(call, evaluator, member);

			checkDistance(distance);

			DescFlag descFlag = getDescFlag(call);
			if (descFlag != DescFlag.LEAVES) {
				return evaluator.expandSet(rangeDescendants(member, distance.intValue(), descFlag));
			} else {
				return leafDescendants(evaluator, member, distance.intValue());
			}
		}

		protected abstract Number evaluateDistance(IFunctionCall call, IExpressionEvaluator evaluator, IMdxMember member) throws MdxException;
	}

	/**
	 * Common base: argument types, keyword parsing in `resolve`, integer validation, the signature
	 * text and dependency computation.
	 */
	protected abstract static class ADescendantsFunctionDefinition extends AOptionalArgumentsInSerieFunctionDefinition {

		public ADescendantsFunctionDefinition(Type firstArg, Type secondArg) {
			// Declares a SET result with the argument types first, second and a keyword. The count
			// passed is 2 for level definitions and 1 for numeric ones.
			super("Descendants", FunctionCategory.Set, Syntax.Function, Type.SET, secondArg == Type.LEVEL ? 2 : 1, firstArg, secondArg, Type.KEYWORD);
		}

		@Override
		public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {
			// Only calls with at least three arguments can carry a flag keyword, so shorter calls
			// go straight to the default resolution.
			if (arguments.size() >= 3) {
				DescFlag descFlag = getDescFlag(arguments.get(arguments.size() - 1));

				// If leaves and empty second arg => MAX_INT
				if (DescFlag.LEAVES == descFlag && arguments.get(1).equals(Literal.createEmptyArgument())) {
					// `Descendants(x, , LEAVES)` is rewritten to `Descendants(x, 2147483647,
					// LEAVES)` and resolved from scratch. The numeric form then clamps that
					// distance per member through `handleOutOfRangeDistance`.
					arguments = Arrays.asList(arguments.get(0), Literal.createNumeric(Integer.MAX_VALUE), arguments.get(2));
					return resolver.resolve(new UnresolvedFunctionCall(getName(), arguments, getSyntax()));
				}
			}
			return super.resolve(arguments, resolver);
		}

		/**
		 * Throws MdxException for any distance that `FunctionUtil.isInt` rejects.
		 */
		protected void checkDistance(Number distance) throws MdxException {
			if (!FunctionUtil.isInt(distance)) {
				throw new MdxException("Unexpected distance " + distance + " in " + "Descendants" + " call. Expected an integer value.");

			}
		}

		@Override
		public String getParametersSignature() {
			// Produces text of the form "First[, Second[, AFTER|BEFORE|...|SELF_BEFORE_AFTER]]",
			// with the flags in enum declaration order.
			StringBuilder sb = new StringBuilder();
			sb.append(FunctionUtil.getSignatureName(argTypes[0]));
			sb.append("[, " + FunctionUtil.getSignatureName(argTypes[1]));
			sb.append("[, " + DescFlag.AFTER);
			sb.append('|').append(DescFlag.BEFORE);
			sb.append('|').append(DescFlag.BEFORE_AND_AFTER);
			sb.append('|').append(DescFlag.LEAVES);
			sb.append('|').append(DescFlag.SELF);
			sb.append('|').append(DescFlag.SELF_AND_AFTER);
			sb.append('|').append(DescFlag.SELF_AND_BEFORE);
			sb.append('|').append(DescFlag.SELF_BEFORE_AFTER);
			sb.append("]]");
			return sb.toString();
		}

		protected static boolean hasNonEmptySecondArg(final IFunctionCall call) {
			// False both when the argument is absent and when it is written empty, as in
			// `Descendants(x, , SELF)`.
			return call.getArgs().size() > 1 && !call.getArgs().get(1).equals(Literal.createEmptyArgument());
		}

		@Override
		public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
			// The first argument is always a set expression
			R set = visitor.visitNthArg(call, 0);
			
			// For a level second argument, the level expression contributes its own dependencies.
			// For a number, the distance only filters within the same hierarchy.
			if(argTypes[1] == Type.LEVEL) {
				if(hasNonEmptySecondArg(call)) {
					// Defines a set along the specified level
					return visitor.union(set, visitor.expandProducedHierarchies(visitor.visitNthArg(call, 1)));
				}
				else {
					// no level -> assumes same level
					return visitor.expandProducedHierarchies(set);
				}
			}
			else /* argTypes[1] == Type.NUMERIC */ {
				// The second argument is only a number. No impact on dependency (distances on the same hierarchy)
				// Adding new hierarchies necessary to be exhaustive.
				set = visitor.expandProducedHierarchies(set);
				
				if(hasNonEmptySecondArg(call)) {
					// Functional filtering (like restrict shallowed)
					return visitor.sideEval(set, visitor.visitNthArg(call, 1));
				}
				else {
					// No distance specified
					return set;
				}
			}
			
		}
	}

	/**
	 * A null level is accepted and means the member's own level. Otherwise the level must belong
	 * to the set's first hierarchy.
	 */
	private static void checkLevel(ISet set, IMdxLevel level) throws MdxException {

		// Level hierarchy validation
		if (level != null && !level.getHierarchy().equals(set.getHierarchy(0))) {
			throw new MdxException("Incompatible level and set hierarchy (" + level + " and " + set.getHierarchy(0) + ") for function "
					+ "Descendants");
		}
	}

	/**
	 * Sets with zero or one hierarchy pass. Zero is then handled by the empty-set shortcut in each
	 * caller.
	 */
	private static void checkSet(ISet set) throws MdxException {
		// Hierarchy validation
		if(set.getHierarchyCount() > 1) {
			throw new MdxException("Invalid dimensionality for Descendants input set (expected a single hierarchy)");
		}
	}

}
