/*
 * Implements the infix ':' set operator, which turns two bound members of one level into the set
 * of members lying between them. Each argument is first reduced to a BoundInfo, which holds a
 * level and candidate members, with null meaning an open bound. Planning derives either a single
 * range member or a whole-level member from those bounds. Evaluation expands that member into
 * tuples and keeps the ones that RangeFilter places between the bounds under HierarchizeOrder. The
 * constructor registers a visible member:member form and hidden forms taking value arguments,
 * which accept a null literal as an open bound.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.fwk.util.MessageUtil;
import com.syvirel.pivot.mdx.ExecutionFlag;
import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.IFilter;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.HierarchizeOrder;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.eval.impl.Tuples;
import com.syvirel.pivot.mdx.eval.set.impl.SetBuilder;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.impl.HaveDimensionality;
import com.syvirel.pivot.mdx.meta.impl.MdxRangeMember;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.IUnknownMemberExpression;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Function that returns a range of members. The arguments of this function are members having the same depth in the same hierarchy.
 * 
 */
public class RangeFunction extends AFunction {

	private static final long serialVersionUID = -6838041286459663795L;

	/**
	 * Definition for {@code ':'} infix function.
	 * 
	 */
	protected static class RangeFunctionDefinition extends AFixedFunctionDefinition {

		/**
		 * Constructor
		 */
		public RangeFunctionDefinition(boolean hidden, Type... argTypes) {
			// Hidden definitions get FunctionCategory.Hidden, while the visible one is listed
			// under Navigation; all of them return a SET.
			super(":", hidden ? FunctionCategory.Hidden : FunctionCategory.Navigation, Syntax.Infix, Type.SET, argTypes);

		}

		/**
		 * Builds one member that stands for every member at the depth of the bounds under their
		 * nearest common ancestor, so that expanding it and filtering by the bounds yields the
		 * range. At least one bound must be non-null.
		 */
		protected IMdxMember range(IMdxMember start, IMdxMember end) {
			assert start != null || end != null;

			// A single open bound widens the range to the whole level of the other bound; the
			// filter later trims it to one side.
			if (end == null) {
				return Members.memberForLevel(start.getLevel());
			}
			if (start == null) {
				return Members.memberForLevel(end.getLevel());
			}

			// Both bounds sit at the same depth, so walking both parent chains in lock step keeps
			// the two cursors at equal depths and they meet at the common ancestor if one exists.
			assert start.getDepth() == end.getDepth();
			if (start == end)
				return start;

			// Find the common ancestor for both members.
			IMdxMember startParent = start.getParent();
			IMdxMember endParent = end.getParent();
			// Ancestors are compared by reference, not by equals.
			while (startParent != null && startParent != endParent) {
				startParent = startParent.getParent();
				endParent = endParent.getParent();
			}

			IMdxMember result;
			int limit;

			// Create the mdx range member.
			if (startParent != null) {
				// Common ancestor found !
				result = new MdxRangeMember(startParent, null);
				// One MdxRangeMember layer is built here and limit-1 more in the loop, so limit
				// layers in total. With start at depth 3 and a common ancestor at depth 1, limit
				// is 2 and two layers are built.
				limit = start.getDepth() - startParent.getDepth();
			} else {
				// No common ancestor: Create the top level members.
				result = Members.returnTopMembers(start.getHierarchy());
				// Without a common ancestor the walk starts from the top members, so the full
				// depth of start is used as the limit.
				limit = start.getDepth();
			}

			for (int i = 1; i < limit; i++) {
				result = new MdxRangeMember(result, null);
			}

			return result;
		}

		/**
		 * Returns the single level shared by all non-null members, or null if there are none. A
		 * calculated member, or members from different hierarchies or levels (compared by
		 * ordinal), raise an MdxException.
		 */
		protected IMdxLevel checkSameLevel(Collection<IMdxMember> members) throws MdxException {
			int hierOrdinal = -1;
			int levelOrdinal = -1;
			IMdxLevel level = null;
			for (IMdxMember member : members) {
				if (member == null) {
					continue; // Discard null members
				}
				if (member.isCalculated()) {
					throw new MdxException(MessageUtil.formMessage("activepivot-mdx", "ERR_RANGE_WITH_CALCULATED_MEMBER",
							new Object[] { Members.uniqueName(member) }));
				}

				if (hierOrdinal < 0) {
					hierOrdinal = member.getHierarchy().getOrdinal();
					level = member.getLevel();
					levelOrdinal = level.getOrdinal();
				} else {
					// Check if all ranged members are in the same level
					if (member.getHierarchy().getOrdinal() != hierOrdinal) {
						throw new MdxException("Ambiguity on hierarchies is not supported by Range operator");
					}
					if (member.getLevel().getOrdinal() != levelOrdinal) {
						throw new MdxException("Ambiguity on levels is not supported by Range operator");
					}
				}
			}
			return level; // May be null
		}

		// ++ convenience methods to manipulate the bounds of the range
		// --------------------------------------------------------------------

		protected BoundInfo boundInfo(IExpressionPlanner planner, IExpression exp) throws MdxException {
			// A bound known without planning, such as a fixed member or a null literal, skips
			// planMember.
			BoundInfo info = boundInfo(exp);
			if (null != info) {
				return info;
			}
			// Planning may give several candidate members for one argument; checkSameLevel
			// requires them all to share a level so that plan can fall back to that whole level.
			Collection<IMdxMember> potentialBounds = planner.planMember(exp);
			IMdxLevel level = checkSameLevel(potentialBounds);
			return new BoundInfo(level, potentialBounds);
		}

		protected BoundInfo boundInfo(IExpressionEvaluator evaluator, IExpression exp) throws MdxException {
			BoundInfo info = boundInfo(exp);
			if (null != info) {
				return info;
			}
			return new BoundInfo(evaluator.evaluateMember(exp));
		}

		/**
		 * Resolves a bound without evaluating anything. A null scalar literal becomes NO_BOUND,
		 * any other scalar is an error, a fixed member gives its own bound, and an unknown member
		 * gives its level with a null member. Returning null tells the caller to plan or evaluate
		 * the expression.
		 */
		protected BoundInfo boundInfo(IExpression exp) throws MdxException {
			if (Type.isScalar(exp.getType())) {
				if (FunctionUtil.isLiteralScalar(exp) && null == FunctionUtil.asLiteralScalar(exp)) {
					return BoundInfo.NO_BOUND;
				}
				throw new MdxException("Invalid argument for Range operator: " + exp);
			}
			IMdxFixedMember member = FunctionUtil.asFixedMember(exp);
			if (null != member) {
				if (member.isCalculated()) {
					throw new MdxException(MessageUtil.formMessage("activepivot-mdx", "ERR_RANGE_WITH_CALCULATED_MEMBER",
							new Object[] { Members.uniqueName(member) }));
				}
				return new BoundInfo(member);
			}
			if (exp instanceof IUnknownMemberExpression) {
				return new BoundInfo(((IUnknownMemberExpression) exp).getLevel(), null);
			}
			return null;
		}

		// -- convenience methods to manipulate the bounds of the range
		// --------------------------------------------------------------------

		@Override
		public Collection<?> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {

			BoundInfo start = boundInfo(planner, getFirstArg(call));

			BoundInfo end = boundInfo(planner, getSecondArg(call));

			// Two open bounds with no known level give an empty set with no dimensionality.
			if (start.level == null && end.level == null) {
				return Collections.singleton(Sets.emptySet());
			}

			// Verification on dimensionality
			if (start.level != null && end.level != null
					&& (start.level.getOrdinal() != end.level.getOrdinal() || start.level.getHierarchy().getOrdinal() != end.level.getHierarchy().getOrdinal())) {
				throw new MdxException("The arguments of Range operator must belong to the same level:" + MdxUtil.levelUniqueName(start.level) + " != " + MdxUtil.levelUniqueName(end.level));
			}

			IMdxMember range;

			// potentialBounds is never empty (see BoundInfo), so when both sides hold at most one
			// candidate, next() yields exactly that candidate, possibly null.
			if (start.potentialBounds.size() <= 1 && end.potentialBounds.size() <= 1) {
				// One valid range: Each range is between two (or null) member (s).
				IMdxMember startBound = start.potentialBounds.iterator().next();
				IMdxMember endBound = end.potentialBounds.iterator().next();

				if (startBound == null && endBound == null) {
					// Reached only when at least one level is non-null, since the both-null case
					// returned above, so the empty set can carry that level's hierarchy.
					IMdxLevel level = start.level != null ? start.level : end.level;
					return Collections.singleton(Sets.emptySet(HaveDimensionality.fromHierarchies(level.getHierarchy())));
				}

				range = range(startBound, endBound);
			} else {
				// Many potential bounds: the range covers the whole level.
				range = Members.memberForLevel(start.level != null ? start.level : end.level);
			}
			return Collections.singleton(Sets.singleMemberSet(range));
		}

		@Override
		public Object evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {

			BoundInfo start = boundInfo(evaluator, getFirstArg(call));
			BoundInfo end = boundInfo(evaluator, getSecondArg(call));

			// Evaluation of the arguments
			IMdxMember startMember = start.potentialBounds.iterator().next();
			// potentialBounds always holds at least one element, so next() does not fail on an
			// unresolved bound.
			IMdxMember endMember = end.potentialBounds.iterator().next();

			if (startMember == null && endMember == null) {
				return Sets.emptySet();
			}
			if (start.level != null && end.level != null && (start.level.getOrdinal() != end.level.getOrdinal() || start.level.getHierarchy().getOrdinal() != end.level.getHierarchy().getOrdinal())) {
				throw new MdxException("The arguments of Range operator must belong to the same level");
			}

			HierarchizeOrder order = new HierarchizeOrder();
			if (startMember != null && endMember != null) {
				// Order of the bounds under HierarchizeOrder decides the result. Equal bounds give
				// that single member. A start that sorts after the end gives only the two bounds,
				// start first, with no expansion.
				int c = order.compare(startMember, endMember);
				if (c == 0) {
					return Sets.singleMemberSet(startMember);
				} else if (c > 0) {
					ArrayList<ITuple> list = new ArrayList<ITuple>(2);
					list.add(Tuples.singleHierarchyTuple(startMember));
					list.add(Tuples.singleHierarchyTuple(endMember));
					return Sets.fromRandomAccessList(list, false);
				}
			}
			// range() widens toExpand to cover every member between the bounds; RangeFilter then
			// drops the members outside them as the expanded tuples are added.
			ITuple toExpand = Tuples.singleHierarchyTuple(range(startMember, endMember));
			SetBuilder builder = Sets.createBuilder(toExpand);
			// When the context carries ORDERED, the builder keeps the expansion order.
			if (((IEvaluationContext) evaluator.getContext()).has(ExecutionFlag.ORDERED)) {
				builder.preserveOrder();
			}
			builder.filter(new RangeFilter(startMember, endMember, order));
			builder.addAll(evaluator.expandTuple(toExpand));

			return builder.finish();
		}

		@Override
		public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
			// The result depends on both bounds and on nothing else.
			return (R) visitor.union(visitor.visitNthArg(call, 0), visitor.visitNthArg(call, 1));
		}

	}

	/**
	 * Convenience class to store some info about function bounds. Any bound that is the NULL member can be represented by a <code>null</code> value
	 * 
	 */
	protected final static class BoundInfo {
		/**
		 * Shared singleton holding null, used wherever no candidate member is known.
		 */
		protected static final Collection<IMdxMember> nullCollection = Collections.singleton(null);

		public static final BoundInfo NO_BOUND = new BoundInfo(null, null);

		protected final IMdxLevel level;
		protected final Collection<IMdxMember> potentialBounds;

		public BoundInfo(IMdxLevel level, Collection<IMdxMember> potentialBounds) {
			this.level = level;
			// A null or empty candidate list is replaced by nullCollection, so potentialBounds
			// always has exactly one or more elements and callers can call iterator().next()
			// directly.
			this.potentialBounds = (null != potentialBounds && !potentialBounds.isEmpty()) ? potentialBounds : nullCollection;
		}

		public BoundInfo(IMdxMember member) {
			// A null member gives a null level and a single null candidate, the same as an open
			// bound.
			this(null != member ? member.getLevel() : null, Collections.singleton(member));
		}
	}

	/**
	 * Range filter. Keeps the tuples whose member lies between the bounds (a <code>null</code> bound is open).
	 * 
	 */
	protected static class RangeFilter implements IFilter {

		protected final HierarchizeOrder order;
		protected final IMdxMember start;
		protected final IMdxMember end;

		public RangeFilter(IMdxMember start, IMdxMember end, HierarchizeOrder order) {
			super();
			this.start = start;
			this.end = end;
			this.order = order;
		}

		@Override
		public void beginFilter() {
			// Opens and closes the order's sort session around a filtering pass, so every check()
			// call runs inside it.
			this.order.beginSort();
		}

		@Override
		public void endFilter() {
			this.order.endSort();
		}

		@Override
		public boolean check(ITuple tuple) {
			// Only the member at position 0 is tested, since the range spans a single hierarchy.
			IMdxMember member = tuple.getMember(0);

			// Keeps start <= member <= end under the hierarchize order; a null bound is open on
			// that side. With start B and end D, members B, C and D pass, and A and E fail.
			if (this.start != null && this.order.compare(member, this.start) < 0) {
				return false;
			}
			return !(this.end != null && this.order.compare(member, this.end) > 0);
		}
	}

	public RangeFunction() {
		super(":");
		// The visible form takes two members. The three hidden forms accept a value on either side
		// or on both, so a null literal can serve as an open bound.
		registerDefinition(new RangeFunctionDefinition(false, Type.MEMBER, Type.MEMBER));
		registerDefinition(new RangeFunctionDefinition(true, Type.VALUE, Type.MEMBER));
		registerDefinition(new RangeFunctionDefinition(true, Type.MEMBER, Type.VALUE));
		registerDefinition(new RangeFunctionDefinition(true, Type.VALUE, Type.VALUE));
	}

}
