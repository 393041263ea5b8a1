/*
 * Implements DrilldownLevel with two definitions. One takes a set and an optional level; it reuses
 * the DrilldownLevelTop definition and overrides only dependency computation. The other takes a
 * set, an empty placeholder and a numeric hierarchy index. When planning, that indexed definition
 * collects drilled locations for each planned set into a dictionary through
 * DrilldownAllMembersPlanProcedure and unions them with the set. When evaluating, it finds a
 * target depth on the indexed hierarchy and inserts expanded children after each tuple whose
 * member sits at that depth. containsNull decides whether planning drills every hierarchy or only
 * the planned indexes.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.Dictionary;
import com.syvirel.pivot.mdx.ExecutionFlag;
import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.eval.impl.Tuple;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.InPlaceInserter;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * MDX function DrildownLevel(&lt;Set&gt;,[&lt;Index&gt;]).
 * 
 */
public class DrilldownLevelFunction extends AFunction {
	/**
	 * Serial UID.
	 */
	private static final long serialVersionUID = 2734169171241692524L;

	/**
	 * Create a function.
	 */
	public DrilldownLevelFunction() {
		super("DrilldownLevel");
		// Both definitions share the name, so they are told apart only by their argument types.
		registerDefinition(new DrilldownLevelFunctionDefinition());
		registerDefinition(new DrilldownLevelFunctionDefinitionWithIndex());
	}

	// ======================================================== //
	// FUNCTION DEFINITION
	// ======================================================== //

	/**
	 * The classic Drilldown level.
	 */
	protected static class DrilldownLevelFunctionDefinition extends
			DrilldownLevelTopFunction.DrillDownLevelTopFunctionDefinition {

		/**
		 * Constructor.
		 */
		public DrilldownLevelFunctionDefinition() {
			// The 1 is the count of required arguments, which leaves the level argument optional.
			super("DrilldownLevel", FunctionCategory.UI, Syntax.Function, Type.SET, 1, Type.SET, Type.LEVEL);
		}

		@Override
		public <R extends IExpressionDependency> R computeDependency(
				IFunctionCall call,
				IExpressionDependencyVisitor<R> visitor) throws MdxException {

			@SuppressWarnings("unchecked")
			R set = (R) visitor.visitNthArg(call, 0);

			// With a level argument, its expanded hierarchies are added to the set's dependency;
			// without one, the set's own produced hierarchies are expanded.
			if (call.getArgs().size() > 1)
				return (R) visitor.union(set, visitor.expandProducedHierarchies(visitor.visitNthArg(call,
						1)));
			else
				return (R) visitor.expandProducedHierarchies(set);
		}
	}

	/**
	 * The Drilldown level with an Integer hierarchy index.
	 */
	protected static class DrilldownLevelFunctionDefinitionWithIndex extends AFixedFunctionDefinition {

		/**
		 * Constructor.
		 */
		public DrilldownLevelFunctionDefinitionWithIndex() {
			// The index comes after an empty placeholder, so it is read as the third argument
			// (position 2) in both plan and evaluate.
			super("DrilldownLevel", FunctionCategory.UI, Syntax.Function, Type.SET, Type.SET, Type.EMPTY_ARG,Type.NUMERIC);
		}

		@Override
		public Collection<ISet> plan(IFunctionCall call, IExpressionPlanner planner)
				throws MdxException {
			Collection<Number> indexToDrilldown = planner.planNumeric(getThirdArg(call));
			Collection<ISet> setsToDrilldown = planner.planSet(getFirstArg(call));
			List<ISet> result = new ArrayList<>();
			// A null among the planned indexes means the index is not known at plan time, so every
			// hierarchy of each set is drilled instead.
			boolean containsNull = containsNull(indexToDrilldown);
			if (containsNull) {
				// The hierarchy count is read from the first planned set and applied to all of
				// them, so at least one planned set is required here.
				int hierarchyCount = setsToDrilldown.iterator().next()
						.getHierarchyCount();
				for (ISet setToDrilldown : setsToDrilldown) {
					final IWritableDictionary<ITuple> dLocs = new Dictionary<ITuple>();
					// Enumerate the hierarchies instead of looking for the hierarchy index in the plan. 
					for (int i = 0; i < hierarchyCount; i++) {
						// Collect the deepest level of the corresponding hierarchy 
						int maxDepth = setToDrilldown.getHierarchy(i).getLevelCount();
						// Edge case: already drilled to infinity or sets of leaves.
						if (maxDepth > 1) {
							// Find all the locations contained in the set,
							setToDrilldown.forEachTuple(new ADrilldownLevelXFunctionDefinition.DrilldownAllMembersPlanProcedure(i, maxDepth, dLocs), false);	
						}
					}	
					// Without drilled locations the set is unioned alone; otherwise the set and
					// the dictionary's tuples are merged into one result set.
					Collection<ISet> toAdd = Collections.singleton(setToDrilldown);
					if (dLocs.size() > 0)
						toAdd = Arrays.asList(setToDrilldown, Sets.fromDictionary(dLocs, true));
					result.add(Sets.union(toAdd, false, false, true));
				}

			} else {
				for (ISet setToDrilldown : setsToDrilldown) {
					final IWritableDictionary<ITuple> dLocs = new Dictionary<ITuple>();
					for (Number number : indexToDrilldown) {
						int hierarchyToDrilldown = number.intValue();
						// A negative index fails planning, while an index at or beyond the set's
						// hierarchy count is skipped and leaves that set unchanged.
						if (hierarchyToDrilldown < 0)
							throw new MdxException("The hierarchy index cannot be negative "
									+ hierarchyToDrilldown);
						// Edge case: Hierarchy index outside or present
						if (hierarchyToDrilldown < setToDrilldown.getHierarchyCount()) {
							// Collect the deepest level of the corresponding hierarchy 
							int maxDepth = setToDrilldown.getHierarchy(hierarchyToDrilldown).getLevelCount();
							// Edge case: already drilled to infinity or sets of leaves.
							if (maxDepth > 1) {
								// Find all the locations contained in the set,
								setToDrilldown.forEachTuple(new ADrilldownLevelXFunctionDefinition.DrilldownAllMembersPlanProcedure(hierarchyToDrilldown, maxDepth, dLocs), false);
							}
						}
					}	
					Collection<ISet> toAdd = Collections.singleton(setToDrilldown);
					if (dLocs.size() > 0)
						toAdd = Arrays.asList(setToDrilldown, Sets.fromDictionary(dLocs, true));
					result.add(Sets.union(toAdd, false, false, true));
				}
				
			}
			// One result set per planned input set, in the same order as the input sets.
			return result;
		}

		@Override
		public ISet evaluate(IFunctionCall call, final IExpressionEvaluator evaluator)
				throws MdxException {
			Number indexToDrilldown = evaluator.evaluateNumeric(getThirdArg(call));
			// Unlike planning, evaluation rejects a null index as well as a negative one.
			if (indexToDrilldown == null || indexToDrilldown.intValue() < 0)
				throw new MdxException(
						"The hierarchy index to drill down cannot be null or negative");
			((IEvaluationContext) evaluator.getContext()).set(ExecutionFlag.NON_EMPTY, false);
			// The set is evaluated only after the NON_EMPTY flag has been switched off on the
			// shared context.
			ISet setToDrilldown = evaluator.evaluateSet(getFirstArg(call));
			final int hierarchyToDrilldown = indexToDrilldown.intValue();
			// Example: an index of 2 on a set with 2 hierarchies is out of range, so the set is
			// returned as is.
			if (hierarchyToDrilldown >= setToDrilldown.getHierarchyCount()) {
				return setToDrilldown;
			}
			int maxDepth = setToDrilldown.getHierarchy(hierarchyToDrilldown).getLevelCount();
			// The procedure starts from the hierarchy's level count and visits each member on that
			// hierarchy; its result, drilledDepth, selects which tuples get drilled.
			ADrilldownLevelXFunctionDefinition.FindMaxDepthPlanProcedure proc = new ADrilldownLevelXFunctionDefinition.FindMaxDepthPlanProcedure(maxDepth);
			setToDrilldown.forEachMember(hierarchyToDrilldown, proc, false);
			final int drilledDepth = proc.getMaxDepth();
			// The inserter calls build for each tuple of the set; a null return means nothing is
			// inserted for that tuple.
			InPlaceInserter inserter = new InPlaceInserter(setToDrilldown, new InPlaceInserter.ITupleToSet() {

				@Override
				public ISet build(ITuple from) {
					IMdxMember toDrill = from.getMember(hierarchyToDrilldown);
					// Example: if drilledDepth is 2, a tuple whose member here is at depth 1
					// returns null, and a depth-2 member is drilled.
					if (toDrill.getDepth() == drilledDepth) {
						// The tuple is copied before its member is replaced, so the source tuple
						// itself is not altered.
						IMdxMember[] drilled = from.arrayCopy();
						drilled[hierarchyToDrilldown] = Members.quickDrilldown(toDrill);
						return evaluator.expandTuple(new Tuple(drilled, true));
					} else {
						return null;
					}
				}

				@Override
				public boolean allowCursorRecycling() {
					return true;
				}
			},false);
			return inserter.run();
		}

		@Override
		public <R extends IExpressionDependency> R computeDependency(
				IFunctionCall call,
				IExpressionDependencyVisitor<R> visitor) throws MdxException {

			@SuppressWarnings("unchecked")
			R set = (R) visitor.visitNthArg(call, 0);
			// The index argument is side-evaluated alongside the set's dependency before the
			// produced hierarchies are expanded.
			set = (R) visitor.sideEval(set, visitor.visitNthArg(call,2));
			return (R) visitor.expandProducedHierarchies(set);
		}

	}



	/** Utility method to determine if a list contains or not {@code null} objects */
	public static boolean containsNull(Collection<?> collection) {
		// Returns on the first null found; an empty collection gives false.
		for (Object number : collection) {
			if (number == null)
				return true;
		}
		return false;
	}

}
