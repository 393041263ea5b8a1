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
import com.syvirel.pivot.mdx.eval.impl.AllowRecyclingProcedure;
import com.syvirel.pivot.mdx.eval.impl.HierarchizeOrder;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.eval.impl.Tuples;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.SetBuilder;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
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
import java.util.List;

/**
 * <p>
 * Dim.Members 
 * Returns all members from the specified dimension.
 */
public class MembersFunction extends AFunction {

	/** Serial version UID */
	private static final long serialVersionUID = -1523699062622695573L;

	public MembersFunction() {
		super("Members");
		// Both definitions are registered without calculated members.
		registerDefinition(new DimensionMembers("Members", false));
		registerDefinition(new LevelMembers("Members", false));
	}

	/**
	 * 
	 * Dimension Members definition.
	 * 
	 */
	public static class DimensionMembers extends AMembersFunction<IMdxHierarchy> {
		public DimensionMembers(String name, boolean addCalculatedMembers) {
			super(name, IMdxHierarchy.class, Type.HIERARCHY, addCalculatedMembers);
		}

		/**
		 * <p>
		 * Builds the set to be expanded from the specified hierarchy: one tuple per level
		 * of the hierarchy.
		 * 
		 * @param from
		 *            A hierarchy
		 * 
		 * @return The set to be expanded from the specified hierarchy
		 */
		@Override
		protected ISet buildSetToExpand(IMdxHierarchy from) throws MdxException{
			// One tuple per level: the level 0 member, then one drilldown per further level. A
			// 3-level hierarchy gives 3 tuples.
			final SetBuilder rangeSet = Sets.createBuilder(HaveDimensionality.fromHierarchies(from)).dontClone();
			IMdxMember parent;
			// With calculated members, the range member of level 0 is the starting point for
			// drilldown.
			if (addCalculatedMembers) {
				parent = Members.rangeMemberForLevel(from.getLevel(0));
			} else {
				parent = Members.memberForLevel(from.getLevel(0));
			}
			rangeSet.add(Tuples.singleHierarchyTuple(parent));

			for (int i = 1; i < from.getLevelCount(); i++) {
				parent = Members.quickDrilldown(parent);
				rangeSet.add(Tuples.singleHierarchyTuple(parent));
			}
			return rangeSet.finish();
		}
	}

	/**
	 * 
	 * Level Members definition.
	 * 
	 */
	public static class LevelMembers extends AMembersFunction<IMdxLevel> {
		public LevelMembers(String name, boolean addCalculatedMembers) {
			super(name, IMdxLevel.class, Type.LEVEL, addCalculatedMembers);
		}

		/**
		 * Builds the set to be expanded from the specified level: a single member set
		 * for that level.
		 * 
		 * @param from
		 *            A level
		 * 
		 * @return The set to be expanded from the specified level
		 */
		@Override
		protected ISet buildSetToExpand(IMdxLevel from) throws MdxException {
			return Sets.singleMemberSet(addCalculatedMembers ? Members.rangeMemberForLevel(from) : Members.memberForLevel(from));
		}
	}

	/**
	 * 
	 * Base class for all members functions.
	 * 
	 * @param <T>
	 */
	protected static abstract class AMembersFunction<T> extends AFixedFunctionDefinition {

		protected final Class<T> inputType;

		protected final boolean addCalculatedMembers;

		/**
		 * 
		 * Constructor.
		 * 
		 * @param name
		 *            Function name
		 * @param inputType
		 *            Input set type
		 * @param inputExpType
		 *            Input expression type
		 * @param addCalculatedMembers
		 *            true to include calculated members in the result set
		 */
		public AMembersFunction(final String name, final Class<T> inputType, final Type inputExpType,
				final boolean addCalculatedMembers) {
			super(name, FunctionCategory.Set, Syntax.Property, Type.SET, inputExpType);
			this.inputType = inputType;
			this.addCalculatedMembers = addCalculatedMembers;
		}

		/**
		 * <p>
		 * Builds the set to be expanded from the specified object.
		 * 
		 * @param from
		 *            An expandable OLAP element
		 * 
		 * @return The set to be expanded from the specified object
		 */
		protected abstract ISet buildSetToExpand(T from) throws MdxException;

		/**
		 * Add calculated members to a set of ranged members
		 * 
		 * @param cube
		 *            cube from which to expand members
		 * @param ranged
		 *            set of ranged members
		 * @param expand
		 *            set to expand
		 * 
		 * @return The set with calculated members
		 */
		protected ISet addCaclulatedMembers(final IMdxCube cube, final ISet ranged, final ISet expand) {
			// Add the calculated members of each ranged member.
			final SetBuilder builder = Sets.createBuilder(ranged);
			builder.dontClone();
			// The expanded set goes in first, and each range member's calculated members are
			// appended after it.
			builder.addAll(expand);
			ranged.forEachMember(0, new AllowRecyclingProcedure<IMdxMember>() {
				@Override
				public boolean execute(IMdxMember rangeMember) {
					List<IMdxFixedMember> calcMembers = cube.expandCalculated(rangeMember);
					// A null list means the range member has no calculated members.
					if (null != calcMembers) {
						for (IMdxFixedMember calcMember : calcMembers) {
							builder.add(Tuples.singleHierarchyTuple(calcMember));
						}
					}
					// Returning true keeps iterating over every member.
					return true;
				}
			}, false);
			return builder.finish();
		}

		@Override
		public Collection<ISet> plan(IFunctionCall call, IExpressionPlanner planner)
				throws MdxException {
			// Exact match only.
			((IPlanContext) planner.getContext()).set(ResultFlag.EXACT_MATCH, true);

			final List<ISet> results = new ArrayList<ISet>();

			for (T elem : planner.planType(call.getArgs().get(0), this.argTypes[0], this.inputType)) {
				// A null element contributes an empty set, so each planned element keeps its own
				// result position.
				if (null == elem) {
					results.add(Sets.emptySet());
					continue;
				}
				ISet rangeSet = buildSetToExpand(elem);
				if (this.addCalculatedMembers) {
					// At plan time the range set is not expanded, so it serves as both the ranged
					// and the expanded set.
					rangeSet = addCaclulatedMembers(((IPlanContext) planner.getContext()).getCube(), rangeSet,
							rangeSet);
				}
				results.add(rangeSet);
			}

			return results;
		}

		@Override
		public ISet evaluate(IFunctionCall call, IExpressionEvaluator evaluator)
				throws MdxException {
			// ORDERED is read through hasAndSet with false. When it is present, the result is put
			// in hierarchize order below.
			boolean ordered = ((IEvaluationContext) evaluator.getContext()).hasAndSet(ExecutionFlag.ORDERED, false);

			T elem = evaluator.evaluateType(call.getArgs().get(0), this.argTypes[0], this.inputType);
			ISet rangeSet = buildSetToExpand(elem);
			ISet expand = evaluator.expandSet(rangeSet);
			if (this.addCalculatedMembers) {
				// Add calculated members
				expand = addCaclulatedMembers(((IEvaluationContext) evaluator.getContext()).getCube(), rangeSet, expand);
			}
			return ordered ? Sets.order(expand, new HierarchizeOrder()) : expand;
		}

		@Override
		public <R extends IExpressionDependency> R computeDependency(IFunctionCall call,
				IExpressionDependencyVisitor<R> visitor) throws MdxException {
			R depOnArg = visitor.visitNthArg(call, 0);
			// The dependency covers every hierarchy produced by the argument, since all of its
			// members are expanded.
			return visitor.expandProducedHierarchies(depOnArg);
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = super.hashCode();
			// inputType is part of the hash so dimension and level definitions hash apart,
			// consistent with equals.
			result = prime * result + ((this.inputType == null) ? 0 : this.inputType.hashCode());
			return result;
		}

		@SuppressWarnings("rawtypes")
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!super.equals(obj))
				return false;
			// Exact class match, so DimensionMembers and LevelMembers never compare equal even
			// with the same name.
			if (getClass() != obj.getClass())
				return false;
			AMembersFunction other = (AMembersFunction) obj;
			if (this.inputType == null) {
				if (other.inputType != null)
					return false;
			} else if (!this.inputType.equals(other.inputType))
				return false;
			return true;
		}

	}
}
