/*
 * Implements the shared OpeningPeriod/ClosingPeriod member navigation, where the opening flag
 * picks descendant index 0 or -1 in the cube lookup. Both plan and evaluate reduce a call to a
 * target level and a source member. Two arguments supply both. One argument takes the source from
 * the default context member on the level's hierarchy. With no argument, the source is the default
 * member of the first time dimension, and the target is the level just below it. Planning works on
 * collections of candidate levels and members and returns every possible result, with null
 * standing for an unknown one.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IPlanContext;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.ResultFlag;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.func.base.impl.AOptionalArgumentsInSerieFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxDimension;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@link IFunctionDefinition} for Opening/ClosingPeriod function type.
 */
public class OpeningClosingPeriodFunctionDefinition extends AOptionalArgumentsInSerieFunctionDefinition {

	/** <code>true</code> for OpeningPeriod , <code>false</code> for ClosingPeriod. */
	protected final boolean opening;

	/**
	 * Constructor for OpeningClosingPeriodFunctionDefinition.
	 * 
	 * @param name function name.
	 * @param opening <code>true</code> for OpeningPeriod , <code>false</code> for ClosingPeriod.
	 */
	public OpeningClosingPeriodFunctionDefinition(String name, boolean opening) {
		// Returns a member from a level argument followed by a member argument; plan and evaluate
		// handle calls with zero, one or two of them.
		super(name, FunctionCategory.Navigation, Syntax.Function,
				Type.MEMBER, 0, Type.LEVEL, Type.MEMBER);
		this.opening = opening;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Collection<?> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
		final List<IExpression> args = call.getArgs();
		final IMdxCube cube = ((IPlanContext) planner.getContext()).getCube();

		final Set<IMdxMember> planResult = new HashSet<IMdxMember>();
		// Maps each candidate target level to the source members to descend from; a level planned
		// twice keeps only the last member list put for it.
		final Map<IMdxLevel, Collection<IMdxMember>> levToMembers = new HashMap<IMdxLevel, Collection<IMdxMember>>();

		switch (args.size()) {
		case 1: {
			final Collection<IMdxLevel> lCol = planner 
					.planLevel(args.get(0));
			Collection<IMdxMember> memCol = null;
			for (IMdxLevel lev : lCol) {
				memCol = new ArrayList<IMdxMember>();
				// The source is the default context member of the level's hierarchy, looked up by
				// that hierarchy's ordinal.
				IMdxMember defMember = ((IPlanContext) planner.getContext()).getDefaultContext().getMember(lev.getHierarchy().getOrdinal());
				memCol.add(defMember);
				levToMembers.put(lev, memCol);
			}
			break;
		}
		case 2: {
			final Collection<IMdxLevel> lCol = planner 
					.planLevel(args.get(0));
			final Collection<IMdxMember> memCol = planner 
					.planMember(args.get(1));
			for (IMdxLevel lev : lCol) {
				Collection<IMdxMember> secMemCol = new ArrayList<IMdxMember>();
				for (IMdxMember mem : memCol) {
					// Members of other hierarchies are dropped, so a level whose hierarchy matches
					// no planned member gets an empty list and adds nothing below; null members
					// are kept so that they yield a null result.
					if ((mem == null) || (mem.getHierarchy().getOrdinal() == lev
							.getHierarchy().getOrdinal())) {
						secMemCol.add(mem);
					}
				}
				levToMembers.put(lev, secMemCol);
			}
			break;
		}
		// Any count other than one or two lands here and descends one level from the default
		// member of the first time dimension's default hierarchy.
		default: {
			final IMdxDimension timeDim = MdxUtil.getFirstTimeDimension(cube);
			final Collection<IMdxMember> memCol = new ArrayList<IMdxMember>();
			final IMdxMember defaultMember = timeDim.getDefaultHierarchy()
					.getDefaultMember();
			memCol.add(defaultMember);
			if (defaultMember == null) {
				planResult.add(null);
				return planResult;
			}
			final int defaultMemberLevelOrdinal = defaultMember.getLevel()
					.getOrdinal();
			// A default member on the last level has nothing below it, so the result is unknown.
			// Example: with four levels (ordinals 0 to 3) and the default member at ordinal 1, the
			// target is the level at ordinal 2.
			if (defaultMemberLevelOrdinal < timeDim.getDefaultHierarchy()
					.getLevelCount() - 1) {
				levToMembers.put(timeDim.getDefaultHierarchy().getLevel(
						defaultMemberLevelOrdinal + 1), memCol);
			} else {
				planResult.add(null);
				return planResult;
			}
		}
		}
		
		
		for (Map.Entry<IMdxLevel, Collection<IMdxMember>> levToMem : levToMembers.entrySet()) {
			for (IMdxMember mem : levToMem.getValue()) {
				// Null or calculated members are not looked up in the cube, so each of them
				// contributes a null (unknown) result.
				if ((mem == null) || mem.isCalculated()) {
					planResult.add(null);
				} else {
					// Example: a target level at ordinal 3 and a member at level ordinal 1 give
					// levelsDown = 2.
					final int levelsDown = levToMem.getKey().getOrdinal()
							- mem.getLevel().getOrdinal();
					if (!mem.isRange()) {
						planResult.add(cube.lookupDescendant(
								(IMdxFixedMember) mem, levelsDown,
								opening ? 0 : -1));
					} else {
						// A range member is drilled down one level per step with
						// Members.quickDrilldown instead of a cube lookup, and the drilled member
						// itself is the planned result.
						IMdxMember tmpMem = mem;
						for (int i = 0; i < levelsDown; i++) {
							tmpMem = Members.quickDrilldown(tmpMem);						
						}
						planResult.add(tmpMem);
						// A range member can match more than one member in stores, so the plan is
						// no exact match.
						((IPlanContext) planner.getContext()).set(ResultFlag.EXACT_MATCH, false);
					}
				}
			}
		}
		return planResult;
	}

	/**
	 * Mirrors plan for a single value: it picks one source member and the number of levels to
	 * descend, then asks the cube for the descendant at index 0 or -1.
	 */
	@Override
	public IMdxFixedMember evaluate(IFunctionCall call,
			IExpressionEvaluator evaluator) throws MdxException {
		final List<IExpression> args = call.getArgs();
		final IMdxCube cube = ((IEvaluationContext) evaluator.getContext()).getCube();
		IMdxFixedMember mem = null;
		int levelsDown = 0;

		int argSize = args.size();
		// Returns null for a missing or calculated default time member and for one already on the
		// last level; otherwise it descends exactly one level.
		if (argSize == 0) {
			final IMdxDimension timeDim = MdxUtil.getFirstTimeDimension(cube);
			mem = (IMdxFixedMember) timeDim.getDefaultHierarchy()
					.getDefaultMember();
			if ((mem == null) || mem.isCalculated()) {
				return null;
			} else if (mem.getLevel().getOrdinal() == timeDim
					.getDefaultHierarchy().getLevelCount() - 1) {
				return null;
			} else {
				levelsDown = 1;
			}
		} else {
			final IMdxLevel lev = evaluator.evaluateLevel(args.get(0));
			// With one argument, the source is the default context member of the level's
			// hierarchy; with two, it is the evaluated second argument.
			if (argSize == 1) {
				mem = (IMdxFixedMember) ((IEvaluationContext) evaluator.getContext()).getDefaultContext()
						.getMember(lev.getHierarchy().getOrdinal());
			} else {
				mem = evaluator.evaluateMember(args.get(1));
			}
			if ((mem == null) || mem.isCalculated()) {
				return null;
			} else {
				// The depth to descend is the gap in level ordinals; for example, a level at
				// ordinal 2 and a member at ordinal 0 give 2.
				levelsDown = lev.getOrdinal() - mem.getLevel().getOrdinal();
			}
		}

		return cube.lookupDescendant(mem, levelsDown, opening ? 0 : -1);
	}

	/**
	 * A call without arguments has nothing to visit and depends on the time dimension's default
	 * member, so its produced hierarchies are marked unknown. Otherwise the dependency is built
	 * from the arguments by FunctionUtil.computeArgsUnionDependency.
	 */
	@Override
	public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
		R dep;
		if (call.getArgs().isEmpty()) {
			dep = visitor.unknownProducedHierarchies(visitor.getEmptyDependency());
		} else {
			dep = FunctionUtil.computeArgsUnionDependency(call, visitor, 2);
		}

		return visitor.unsafeExpandProducedHierarchies(dep);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
    public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false, so two
		// definitions with equal base hashes but different opening flags hash differently.
		result = prime * result + (opening ? 1231 : 1237);
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
    public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		// The exact class comparison keeps a subclass instance from equalling this class even when
		// the name and flag match.
		if (getClass() != obj.getClass()) {
			return false;
		}
		OpeningClosingPeriodFunctionDefinition other = (OpeningClosingPeriodFunctionDefinition) obj;
		if (opening != other.opening) {
			return false;
		}
		return true;
	}
	
}
