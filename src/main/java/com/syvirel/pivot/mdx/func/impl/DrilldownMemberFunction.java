package com.syvirel.pivot.mdx.func.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.Dictionary;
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
import com.syvirel.pivot.mdx.eval.IIterationProcedure;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.eval.impl.Tuple;
import com.syvirel.pivot.mdx.eval.impl.Tuples;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.InPlaceInserter;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.ASingleOptionalArgFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Implements the 'DrilldownMember' MDX function.
 *
 * @see AFunction
 */
public class DrilldownMemberFunction extends AFunction {

	private static final long serialVersionUID = -3826462081408566733L;

	/** Constructor */
	public DrilldownMemberFunction() {
		super("DrilldownMember");
		registerDefinition(new DDownMemberFunctionDefinition());
	}

	/**
	 * Definition of the DrilldownMember function
	 */
	protected static class DDownMemberFunctionDefinition extends ASingleOptionalArgFunctionDefinition {

		/** Constructor */
		public DDownMemberFunctionDefinition() {
			 // The result and the first two arguments are sets. The third, optional argument is a
			 // keyword, which resolve matches against RECURSIVE.
			 super("DrilldownMember", FunctionCategory.UI, Syntax.Function,
						Type.SET, Type.SET, Type.SET, Type.KEYWORD);
		 }

		@Override
		public String getParametersSignature() {
			StringBuilder sb = new StringBuilder();
			sb.append(FunctionUtil.getSignatureName(Type.SET)).append(", ");
			sb.append(FunctionUtil.getSignatureName(Type.SET)).append(", ");
			sb.append("[, RECURSIVE]");
			return sb.toString();
		}

		@Override
		public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {

			// A third argument is only accepted as the RECURSIVE keyword. With two arguments, each
			// candidate is drilled down a single level.
			if(arguments.size() > 2) {
				// Check the content of the 3rd argument
				FunctionUtil.matchKeyword(arguments.get(2), resolver.getContext(), CoreFunctionKeyword.RECURSIVE, "DrilldownMember");
			}

			return super.resolve(arguments, resolver);
		}

		/**
		 * Special iteration procedure.
		 */
		protected static class DrilldownMemberSpecialProcedure implements Sets.ISpecialIterationProcedure<ITuple> {

			/** Index of the hierarchy to analyze **/
			protected final int hierarchyToDrilldown;
			/** Maximum level to drilldown **/
			protected final int maxDepth;
			/** Candidates members to drilldown **/
			protected final IWritableDictionary<IMdxMember> candidatesToDrilldown;
			/** Global result dictionnary **/
			protected final IWritableDictionary<ITuple> globalResults;
			/** List place holder to keep track of the new results (if any) for a given iteration **/
			protected List<ITuple> newResults;

			/**
			 * Constructor
			 * @param hierarchyToDrilldown
			 * @param maxDepth
			 * @param candidatesToDrilldown
			 * @param globalResults
			 */
			public DrilldownMemberSpecialProcedure(int hierarchyToDrilldown, int maxDepth,
					IWritableDictionary<IMdxMember> candidatesToDrilldown, IWritableDictionary<ITuple> globalResults) {
				this.hierarchyToDrilldown = hierarchyToDrilldown;
				this.maxDepth = maxDepth;
				this.candidatesToDrilldown = candidatesToDrilldown;
				this.globalResults = globalResults;
			}

			/**
			 * Setter
			 * @param newResults
			 */
			public void setNewResultsPlaceHolder(List<ITuple> newResults) {
				this.newResults = newResults;
			}

			@Override
			public boolean execute(ITuple prev, ITuple current, ITuple next) {
				// Members at or below maxDepth, the level count of the drilled hierarchy, have no
				// children to drill into. They are skipped. Every branch returns true, so the
				// iteration always visits the whole set.
				IMdxMember toDrill = current.getMember(hierarchyToDrilldown);

				// The current member has a depth >= the maximum depth
				if (toDrill.getDepth() >= maxDepth) {
					return true;
				}

				// The current member is not a candidate itself:
				// drilldown each candidate that intersects it.
				if(candidatesToDrilldown.getPosition(current.getMember(hierarchyToDrilldown)) == -1) {
					int dicSize = candidatesToDrilldown.size();
					IMdxMember mem = current.getMember(hierarchyToDrilldown);
					for(int j=0; j<dicSize; j++) {
						IMdxMember drillCandidate = Members.quickIntersect(mem,candidatesToDrilldown.read(j), false);
						if(null != drillCandidate) {
							addDrill(current, drillCandidate);
						}
					}
					return true;
				}

				addDrill(current, toDrill);
				return true;
			}

			/**
			 * Create and add a drill in result {@link ITuple} from
			 * Currently iterated tuple and drilled candidate
			 * @param current Currently iterated element
			 * @param toDrill Member to drilldown
			 */
			protected void addDrill(ITuple current, IMdxMember toDrill) {
				IMdxMember[] drilled = current.arrayCopy();
				drilled[hierarchyToDrilldown] = Members.quickDrilldown(toDrill);
				ITuple tuple = new Tuple(drilled, true);
				// globalResults maps tuples to positions, and a position at or past the previous
				// size means the tuple was newly added. Tuples already produced are therefore
				// never queued again. This is what lets the recursive loop in planDrilldownMember
				// stop.
				int globalSizeBefore = globalResults.size();

				int pos = globalResults.map(tuple);
				// newResults is null outside recursive mode, and then nothing is tracked.
				if(newResults != null && pos >= globalSizeBefore) {
					newResults.add(tuple);
				}
			}
		}

		@Override
		public Collection<ISet> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {

			// Planning treats any third argument as recursive, whatever the number of candidates.
			boolean recursive = call.getArgs().size() > 2;

			Collection<ISet> drillIns = planner.planSet(getFirstArg(call));
			Collection<ISet> toDrills = planner.planSet(getSecondArg(call));

			List<ISet> results = new ArrayList<>();
			// Every planned alternative of the first set is combined with every alternative of the
			// second set. For example, 2 × 3 alternatives give 6 planned sets.
			for (ISet drillIn : drillIns) {
				for (ISet toDrill : toDrills) {
					results.add(planDrilldownMember(drillIn, toDrill, recursive));
				}
			}
			((IPlanContext)planner.getContext()).set(ResultFlag.EXACT_MATCH, false);
			return results;
		}

		/**
		 * @param drillIn Set to drilldown
		 * @param toDrill Level or member expressions providing the markers for the drilldown
		 * @param recursive Whether to apply the drilldown until the last level is reached
		 * @return The resulting set
		 * @throws MdxException In case of unexpected workflow
		 */
		public ISet planDrilldownMember(ISet drillIn, ISet toDrill, boolean recursive) throws MdxException {

			// Empty cases
			if(toDrill.getHierarchyCount() == 0 || drillIn.getHierarchyCount() == 0) {
				return drillIn;
			}
			// Only one hierarchy can be drilled, because candidates are read from member 0 of each
			// tuple.
			if(toDrill.getHierarchyCount() > 1) {
				throw new MdxException("The second set of DrilldownMember must contain a one-dimensional set");
			}
			final int hierToDrillDown = Tuples.findHierarchyIndex(drillIn, toDrill.getHierarchy(0).getOrdinal());
			// The second set does not contain the processed hierarchy
			if(hierToDrillDown<0) {
				throw new MdxException(toDrill.getHierarchy(0).getName()
						+ " cannot be found in the tuples of the set to drilldown");
			}

			// For example, with a level count of 3, candidates of depth 3 or more are dropped.
			final int maxDepth = toDrill.getHierarchy(0).getLevelCount(); // Drill limits

			// Constitute the list of members which might be drilldown
			final IWritableDictionary<IMdxMember> candidatesToDrilldown = new Dictionary<>();
			// Cursor recycling is allowed because only the member is kept, never the iterated
			// tuple.
			toDrill.forEachTuple(new IIterationProcedure<ITuple>() {

				@Override
				public boolean execute(ITuple element) {
					IMdxMember dLoc = element.getMember(0);
					if(dLoc.getDepth() >= maxDepth) {
						// Nothing to drilldown
						return true;
					}
					candidatesToDrilldown.map(dLoc);
					return true;
				}

				@Override
				public boolean allowCursorRecycling() { return true; }
			}, false);

			// Output members
			final IWritableDictionary<ITuple> members = new Dictionary<>();

			// If iterating recursively on the last items that were added to the dictionary.
			List<ITuple> list = recursive ? new ArrayList<ITuple>() : null;

			DrilldownMemberSpecialProcedure specialProcedure =
					new DrilldownMemberSpecialProcedure(hierToDrillDown, maxDepth, candidatesToDrilldown, members);
			specialProcedure.setNewResultsPlaceHolder(list);

			// First pass over the original set. In recursive mode, list receives the tuples it
			// added.
			Sets.specialIteration(drillIn, specialProcedure);

			// We iterate recursively on the last item generates, until there's no drilldown anymore
			if(recursive) {

				// Each pass iterates only the tuples added by the previous pass. The dictionary
				// deduplicates tuples and maxDepth bounds the depth, so a pass eventually adds
				// nothing.
				while(true) {
					// The list must be reinitialized at each step, since the previous one
					// won't be iterated any more
					List<ITuple> newTuples =  new ArrayList<ITuple>();
					specialProcedure.setNewResultsPlaceHolder(newTuples);

					// The drilled tuples are iterated and possibly some new tuples are added to the dictionary
					Sets.specialIteration(list, specialProcedure);
					// We have finally reached the last drilldown in the hierarchy
					if(newTuples.isEmpty()) {
						break;
					}
					list = newTuples;
				}
			}

			// Finally, unionize the initial set with the drilled ones:
			if(members.size() > 0) {
				// The drilled tuples exist only in the dictionary, so they are merged back with
				// the input set.
				return Sets.union(drillIn, Sets.fromDictionary(members, true), false, false, true);
			}

			return drillIn;
		}

		@Override
		public Object evaluate(final IFunctionCall call, IExpressionEvaluator evaluator)
				throws MdxException {

			IEvaluationContext context = (IEvaluationContext) evaluator.getContext();

			// NON_EMPTY is off and ORDERED is on while the base set is evaluated. The inserter
			// below relies on each tuple being followed by its descendants. Flags are restored
			// once both arguments are evaluated.
			boolean wasNonEmpty = context.hasAndSet(ExecutionFlag.NON_EMPTY, false);
			boolean wasOrdered = context.hasAndSet(ExecutionFlag.ORDERED, true);
			// Get the set to drilldown
			ISet baseSet = evaluator.evaluateSet(getFirstArg(call));

			// The second set only serves as a lookup of candidates, so it is evaluated distinct
			// and unordered.
			boolean wasDistinct = context.hasAndSet(ExecutionFlag.DISTINCT, true);
			context.set(ExecutionFlag.ORDERED, false);

			// Get the members to drilldown
			ISet toDrill = evaluator.evaluateSet(getSecondArg(call));

			context.set(ExecutionFlag.NON_EMPTY, wasNonEmpty);
			context.set(ExecutionFlag.DISTINCT, wasDistinct);
			context.set(ExecutionFlag.ORDERED, wasOrdered);

			// Nothing to drill, we return the set
			if(toDrill.getHierarchyCount() == 0) {
				return baseSet;
			}

			final int maxDepth = toDrill.getHierarchy(0).getLevelCount();
			final IWritableDictionary<IMdxMember> candidatesToDrilldown = new Dictionary<>();
			toDrill.forEachTuple(new IIterationProcedure<ITuple>() {

				@Override
				public boolean execute(ITuple element) {
					IMdxMember dLoc = element.getMember(0);
					if(dLoc.getDepth() >= maxDepth) {
						// Nothing to drilldown
						return true;
					}
					candidatesToDrilldown.map(dLoc);
					return true;
				}

				@Override
				public boolean allowCursorRecycling() { return true; }
			}, false);

			// We must drilldown until the end hierarchy
			boolean recursive = call.getArgs().size() > 2 && candidatesToDrilldown.size() > 1;

			final int hierToDrillDown = Tuples.findHierarchyIndex(baseSet, toDrill.getHierarchy(0).getOrdinal());
			// One-element arrays let the anonymous callback update state across calls.
			final boolean[] drillDown = new boolean[] {false};
			final ITuple[] previous = new ITuple[] {null};

			do {

				drillDown[0] = false;

				InPlaceInserter inserter = new InPlaceInserter(
						baseSet,
						new InPlaceInserter.ITupleToSet() {

							@Override
							public ISet build(ITuple from) {

								// The decision for a tuple is deferred until its successor is
								// seen. The first call only records the tuple.
								if(previous[0] == null) {
									previous[0] = from;
									return null;
								}

								ITuple prev = previous[0];

								// If the current member is a candidate, we must drilldown
								if(candidatesToDrilldown.getPosition(prev.getMember(hierToDrillDown)) > -1) {

									// Only if the next tuple is not already a descendant of the member to drilldown
									if(!Tuples.quickIsDescendant(prev, from, hierToDrillDown)) {
										IMdxMember[] drilled = prev.arrayCopy();
										drilled[hierToDrillDown] = Members.quickDrilldown(drilled[hierToDrillDown]);

										previous[0] = from;
										ISet expanded = evaluator.expandTuple(new Tuple(drilled,true));
										if(!Sets.isEmpty(expanded)) {
											drillDown[0] = true;
										}
										return expanded;
									}

								}

								previous[0] = from;
								return null;
							}

							@Override
							public boolean allowCursorRecycling() { return false; }

						},
						!wasOrdered,
						true);

				baseSet = inserter.run();

				// Even if there's no insertion, it's possible that the last member is to drilldown.
				ITuple prev = previous[0];
				// If the current member is a candidate, we must drilldown
				if(null != prev && candidatesToDrilldown.getPosition(prev.getMember(hierToDrillDown)) > -1) {
					IMdxMember[] drilled = prev.arrayCopy();
					drilled[hierToDrillDown] = Members.quickDrilldown(drilled[hierToDrillDown]);

					ISet expanded = evaluator.expandTuple(new Tuple(drilled,true));
					if(!Sets.isEmpty(expanded)) {
						drillDown[0] = true;
					}
					baseSet = Sets.union(baseSet, expanded, true, true, false);
				}
				// Reset so the next pass starts from the first tuple of the new set.
				previous[0] = null;

			} while(drillDown[0] && recursive);

			return baseSet;
		}

		@Override
		public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor)
					throws MdxException {

			R set = visitor.visitNthArg(call, 0);
			// The second argument only selects members. Its dependency is marked as not evaluable
			// as a value and widened to its produced hierarchies.
			R membersToDrilldown = visitor.cannotBeEvaluatedAsValue(visitor.expandProducedHierarchies(visitor.visitNthArg(call, 1)));
			return visitor.union(set, membersToDrilldown);
		}

	}

}
