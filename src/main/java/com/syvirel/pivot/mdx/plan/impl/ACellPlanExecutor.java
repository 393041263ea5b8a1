package com.syvirel.pivot.mdx.plan.impl;

import com.selsaren.concurrent.cancellable.ICancellableTask;
import com.selsaren.concurrent.cancellable.impl.CancellableForkJoinTask;
import com.selsaren.concurrent.cancellable.impl.CancellableRecursiveBoundedTask;
import com.selsaren.concurrent.cancellable.impl.CancellationUtils;
import com.selsaren.concurrent.impl.BoundedTask;
import com.selsaren.concurrent.impl.LongBoundedAction;
import com.selsaren.concurrent.impl.PendingTaskModerator;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.util.impl.InterruptionUtil;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.ICellProcedure;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.context.IQueriesTimeLimit;
import com.syvirel.biz.pivot.context.impl.AContextualCancellableRecursiveBoundedTask;
import com.syvirel.biz.pivot.context.impl.ContextualCancellableCountedCompleter;
import com.syvirel.biz.pivot.context.impl.ContextualCancellableRecursiveAction;
import com.syvirel.biz.pivot.context.impl.LongContextualCancellableRecursiveBoundedAction;
import com.syvirel.biz.pivot.context.impl.MdxContextUtil;
import com.syvirel.biz.pivot.context.impl.NonVisualSubCube;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.context.subcube.impl.SubCubeProperties;
import com.syvirel.biz.pivot.impl.Location;
import com.syvirel.biz.pivot.impl.LocationSet;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.impl.PivotUtils;
import com.syvirel.biz.pivot.query.IGetAggregatesQuery;
import com.syvirel.biz.pivot.query.impl.GetAggregatesQuery;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.impl.Pair;
import com.syvirel.pivot.mdx.ExecutionFlag;
import com.syvirel.pivot.mdx.IContextBase;
import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExecutionContext;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.MdxRuntimeException;
import com.syvirel.pivot.mdx.epoch.IMdxVersionRestriction;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.AllowRecyclingProcedure;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.eval.impl.Tuple;
import com.syvirel.pivot.mdx.eval.set.IRandomAccessSet;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.impl.LazyTupleCollection;
import com.syvirel.pivot.mdx.impl.LazyTupleCollection.Cursor;
import com.syvirel.pivot.mdx.impl.MutableTupleLocation;
import com.syvirel.pivot.mdx.impl.StaticExpandMemoizer;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxFormulaMember;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.IMdxPivotMember;
import com.syvirel.pivot.mdx.meta.IMdxPivotMemberDecoder;
import com.syvirel.pivot.mdx.meta.impl.HaveDimensionality;
import com.syvirel.pivot.mdx.meta.impl.MdxActiveMeasureMember;
import com.syvirel.pivot.mdx.meta.impl.MdxCubeUtil;
import com.syvirel.pivot.mdx.plan.impl.CellPlanExecutionTask.TupleExecTask;
import com.syvirel.pivot.mdx.plan.impl.CellPlanResult.Expander.ExpandSet;
import com.syvirel.pivot.mdx.plan.impl.CellPlanResult.IResultWriter;
import com.syvirel.pivot.mdx.plan.impl.CellPlanResult.IWriteCallback;
import com.syvirel.pivot.mdx.plan.impl.FormulaExecutionTracker.ComputeTracker;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Type;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class for cell plan executors that provides common utilities, notably to compute aggregates and formulas.
 * 
 * @param <V> the type of the intermediate result (write callback)
 * @param <P> the type of the main result
 * @param <R> the type of the result returned by the execution
 * 
 */
public abstract class ACellPlanExecutor<V extends IWriteCallback,P,R>
        implements PassDirectedExecutionGraph.ITaskExecutor<CellPlanExecutionTask, R>,
        CellPlanExecutionTask.ICellPlanExecutionTaskVisitor<R> {

	/**
	 * The logger
	 */
	protected static final Logger LOGGER = Logger.getLogger(
			"syvirel.activepivot.mdx",
			"activepivot-mdx");
	
	/** System property to set to limit negative cell set queries */
	public static final String NEGATIVE_CELLSET_LIMIT_PROPERTY = "mdx.negativecellset.limit";

	/**
	 * Limit protecting the Pivot against too big negative cellsets
	 */
	protected static int NEGATIVE_CELLSET_LIMIT = Integer.getInteger(NEGATIVE_CELLSET_LIMIT_PROPERTY, 100000);

	/** Number of allowed processors */
	protected static final int NUM_CORES = PivotUtils.retrieveNumberOfAllowedCores();

	/**
	 * Thread interruption status is checked each INTERRUPTION_FACTOR tuple traversal (for instance)
	 */
	public static final int INTERRUPTION_FACTOR = 10000;

	/*
	 * Default value of the contextual aggressive formula evaluation additional property.
	 */
	protected static final String CONTEXTUAL_AGGRESSIVE_FORMULA_EVALUATION_DEFAULT = "false";

	/**
	 * Computed static member expansions memoizer.
	 */
	protected StaticExpandMemoizer staticExpandMemoizer;

	/**
	 * The {@link VisualTotalsContainer} with all information regarding visual totals.
	 */
	protected VisualTotalsContainer vtcontainer;

	/**
	 * The {@link ContextMaintainer} used to maintain context.
	 */
	protected ContextMaintainer contextMaintainer;

	/**
	 * The result, partial or full (result of independent tasks aggregated).
	 */
	protected CellPlanResult result;
	
	/**
	 * The MDX expression evaluator
	 */
	protected IExpressionEvaluator evaluator;
	
	/** If true, cells excluded by the non visual sub-cube are not written into the CellPlanResult */
	protected boolean doNotWriteNonVisualExclusions = true;

	/** Using an aggressive formula evaluation */
	protected final boolean aggressiveFormulaEvaluation;

	/** Using a contextual aggressive formula evaluation */
	protected final boolean contextualAggressiveFormulaEvaluation;
	
	/**
	 * Constructor.
	 * 
	 * @param evaluator the main {@link IExpressionEvaluator}, for creating other evaluators
	 * @param result the result
	 * @param vtcontainer the {@link VisualTotalsContainer}
	 */
	public ACellPlanExecutor(final IExpressionEvaluator evaluator, final CellPlanResult result, final VisualTotalsContainer vtcontainer) {
		this.evaluator = evaluator;
		// The evaluator's context must be an IEvaluationContext. Otherwise the cast throws.
		final IEvaluationContext c = (IEvaluationContext) evaluator.getContext();
		this.staticExpandMemoizer = new StaticExpandMemoizer(c.getCube());
		this.result = result;
		this.contextMaintainer = new ContextMaintainer(c);
		this.vtcontainer = vtcontainer;

		final IMdxContext mc = c.getMdxContext();
		this.aggressiveFormulaEvaluation = MdxContextUtil.getAggressiveFormulaEvaluation(mc);
		// parse contextual property
		this.contextualAggressiveFormulaEvaluation = Boolean.parseBoolean(MdxContextUtil.getAdditionalProperty(
				mc,
				"contextualAggressiveFormulaEvaluation",
				CONTEXTUAL_AGGRESSIVE_FORMULA_EVALUATION_DEFAULT));
	}

	@Override
	public void init() {
		// nothing to initialize
	}

	/**
	 * @return the IntermdiateResultHandler to handle partial/intermediate results
	 */
	protected abstract IIntermediateResultHandler<V,P> getIntermediateResultHandler();

	@Override
	public R execute(CellPlanExecutionTask task, R currentResult) {
		final CellPlanExecutionTask cpTask = task;
		List<ComputeTracker> trackers = null;
		final List<TupleExecTask> unavailTasks = cpTask.getUnavailables();
		// Unavailable tuples are tracked before the task runs and untracked in finally, whatever
		// the outcome.
		if (null != unavailTasks) {
			trackers = new ArrayList<>();
			for (final TupleExecTask unavail : unavailTasks) {
				trackers.add(track(unavail.getTuple(), unavail.getExpression()));
			}
		};
		// The context push is balanced by endTask in finally, even when the visit throws.
		beforeTask();
		try {
			return cpTask.accept(this, currentResult);
		} catch (final MdxException e) {
			// Checked MDX exceptions are wrapped, because the executor interface does not declare
			// them.
			throw new MdxRuntimeException(e);
		} finally {
			endTask();
			if (null != trackers) {
				for (final ComputeTracker tracker : trackers) {
					untrack(tracker);
				}
			}
		}
	}

	/**
	 * Track-in a computation
	 * 
	 * @param tuple tuple
	 * @param expression MDX expression
	 * @return ComputeTracker
	 */
	public ComputeTracker track(final ITuple tuple, final IExpression expression) {
		return result.track(tuple, expression);
	}

	/**
	 * Track-out a computation
	 * 
	 * @param tracker compute tracker
	 */
	public void untrack(final ComputeTracker tracker) {
		result.untrack(tracker);
	}

	/**
	 * Action performed before an execution task. Specifically, push the current context.
	 */
	public void beforeTask() {
		contextMaintainer.push();
	}

	/**
	 * Action performed after an execution task. Specifically pops the current context.
	 */
	public void endTask() {
		contextMaintainer.pop();
	}

	/**
	 * Performs the execution of an aggregated task, possibly by the caller thread and through a series of sub tasks in
	 * the common fork join pool.
	 * 
	 * @param key aggregate key
	 * @param versionRestriction version restriction
	 * @param tuples tuples
	 * 
	 * @return result
	 */
	public P executeAggregateTask(final AggregateKey key, final IMdxVersionRestriction versionRestriction, final Set<ITuple> tuples) {
		// this might be executed by the caller thread in the sequential case or by the common fork join pools
		P taskResult;
		// With visual totals, tuples are grouped by subcube and each group runs under its own
		// subcube in a bounded task.
		if (vtcontainer != null && !vtcontainer.isEmpty()) {
			// By default, every tuple goes into one group under the visual totals subcube.
			final Map<ISubCubeProperties, Set<ITuple>> subCubesMap = groupBySubCubes(tuples);
			final ComputeAggregateTask task = new ComputeAggregateTask(key, versionRestriction, subCubesMap);
			taskResult = CancellableRecursiveBoundedTask.execute(task);
		} else {
			taskResult = computeAggregates(key, versionRestriction, tuples);
		}

		// A null result means nothing was computed. Callers always get a main result instead.
		if (null == taskResult) {
			return getIntermediateResultHandler().createMainResult();
		} else {
			return taskResult;
		}
	}

	/**
	 * Performs the execution of a formula task, possibly by the caller thread and through a series of sub tasks in the
	 * common fork join pool.
	 * 
	 * @param tuple the tuple
	 * @param expression MDX expression, if any
	 * 
	 * @return result
	 */
	public P executeFormulaTask(final ITuple tuple, final IExpression expression) {
		// this might be executed by the caller thread in the sequential case or by the common fork join pools
		P taskResult;

		if (vtcontainer != null && !vtcontainer.isEmpty()) {
			// visual totals enabled
			final Map<ISubCubeProperties, Set<ITuple>> subCubesMap = groupBySubCubes(Collections.singleton(tuple));
			final ComputeFormulaTask task = new ComputeFormulaTask(expression, subCubesMap);
			taskResult = CancellableRecursiveBoundedTask.execute(task);
		} else {
			taskResult = computeFormula(tuple, expression);
		}

		if (null == taskResult) {
			return getIntermediateResultHandler().createMainResult();
		} else {
			return taskResult;
		}
	}

	/**
	 * Computes a set of aggregate tuples.
	 * 
	 * @param key aggregate key
	 * @param versionRestriction version restriction
	 * @param tuples tuples
	 * 
	 * @return result
	 */
	protected P computeAggregates(final AggregateKey key, final IMdxVersionRestriction versionRestriction, final Set<ITuple> tuples) {
		// end of the task chain, we can perform the retrieval of the values!

		// a really random tuple
		final ITuple anyTuple = tuples.iterator().next();

		if (key != null) {
			// explode groupped aggregate
			final List<AggregateEntry> groupedSubCubes;
			try {
				groupedSubCubes = evaluateGroupedSubCubes(key.getAggregates().iterator(), anyTuple);
			} catch (final MdxException e) {
				throw new MdxRuntimeException(e);
			}

			final AggregateEntriesEval eval = new AggregateEntriesEval(
					key,
					versionRestriction,
					tuples,
					groupedSubCubes.toArray(new AggregateEntry[groupedSubCubes.size()]));

			// One pivot query per aggregate entry. The results are merged with mergeMain.
			return CancellableRecursiveBoundedTask.execute(eval);
		} else {
			return pivotEval(null, versionRestriction, tuples, null);
		}

	}

	/**
	 * @param fromset set expression
	 * @return the sub-cube context
	 * @throws MdxException
	 */
	protected AggregateSubCubeContext createSubCubeContext(final ISet fromset) throws MdxException {
		validateSet(fromset);

		// An empty set produces a subcube built with the no-argument constructor and no
		// ascendants. No ascendant is then applied when the locations are built.
		if (Sets.isEmpty(fromset)) {
			final SubCubeProperties notGranted = new SubCubeProperties();
			return new AggregateSubCubeContext(notGranted, new HashMap<Integer, IMdxMember>());
		}

		final ISubCubeProperties subCubeProperties = new SubCubeProperties(true);
		final String dim = fromset.getHierarchy(0).getDimension().getName();
		final String hier = fromset.getHierarchy(0).getName();
		final IMdxMember[] parent = { null };

		// Folds the members into their lowest common ascendant while granting each member. With no
		// common ascendant, the fold stops early by returning false and leaves null, which is
		// rejected just below.
		fromset.forEachMember(0, new AllowRecyclingProcedure<IMdxMember>() {

			@Override
			public boolean execute(final IMdxMember member) {
				subCubeProperties.grantMembers(dim, hier, Members.convertToStringList(member));
				final IMdxMember currParent = parent[0];
				if (currParent == null) {
					parent[0] = member;
				} else {
					final IMdxMember ascendant = Members.findLowestCommonAscendant(currParent, member);
					if (null == ascendant) {
						// ALLMEMBER
						parent[0] = null;
						return false;
					} else {
						parent[0] = ascendant;
					}
				}
				return true;
			}
		}, false);

		if (null == parent[0]) {
			throw new MdxException("Unsupported query: AllMember is not enabled on " + fromset.getHierarchy(0).getName() + " hierarchy");
		}

		final int ordinal = fromset.getHierarchy(0).getOrdinal();

		// validateSet guarantees a single hierarchy, so the map holds exactly one ascendant under
		// that hierarchy's ordinal.
		final Map<Integer, IMdxMember> ascendants = new HashMap<Integer, IMdxMember>();
		ascendants.put(ordinal, parent[0]);

		return new AggregateSubCubeContext(subCubeProperties, ascendants);
	}

	/**
	 * Evaluates the accumulation of a single aggregation over a single subcube.
	 * 
	 * @param aggregateOrdinal the id of the hierarchy calculated by the topSolveOrder aggregate function
	 * @param setExpression the MDX set expression for the aggregation (whose evaluation is executed in range-level)
	 * @param ranges the non calculated, non epoch member ranges
	 * 
	 * @return an entry containing the subcube properties and the override member tuples
	 */
	protected List<AggregateEntry> evaluateCurrentGroupedSubCube(final int aggregateOrdinal, final IExpression setExpression, List<IMdxMember> ranges) throws MdxException {
		if (ranges != null && !ranges.isEmpty()) {
			final IEvaluationContext evalContext = (IEvaluationContext) evaluator.getContext();
			// extract epoch
			final int epochHierarchyOrdinal = evalContext.getCube().getEpochHierarchyOrdinal();
			IMdxMember tmp = null;
			for (final IMdxMember m : ranges) {
				// The epoch member is taken out of the ranges. The list is copied before removal
				// so the caller's list is not changed, and only the first epoch member is handled.
				if (m.getHierarchy().getOrdinal() == epochHierarchyOrdinal) {
					tmp = m;
					ranges = new LinkedList<IMdxMember>(ranges);
					ranges.remove(m);
					break;
				}
			}
			final IMdxMember rangeEpochMember = tmp;
			// Without an epoch range, a single null slot makes the loop run once and leaves the
			// context's epoch untouched.
			final IMdxMember[] epochs = null != rangeEpochMember ? staticExpandMemoizer.expand(rangeEpochMember) : new IMdxMember[1];

			final LazyTupleCollection.CrossJoinLazyTupleCollection collec;
			final long size;
			// Once the epoch is removed, no ranges may be left. In that case the set is evaluated
			// once, with no overrides.
			if (ranges.isEmpty()) {
				collec = null;
				size = 0;
			} else {
				// expand ranges
				final IMdxMember[][] expanded = staticExpandMemoizer.expandAll(ranges.toArray(new IMdxMember[ranges.size()]));
				collec = new LazyTupleCollection.CrossJoinLazyTupleCollection(Members.createDimensionality(ranges), expanded);
				size = collec.size();
			}

			{// protect formula member overrides
				((IEvaluationContext) evaluator.getContext()).push();
				try {
					// see now if result is ordered depending on what we do afterwards
					((IEvaluationContext) evaluator.getContext()).set(ExecutionFlag.ORDERED, false);

					final List<AggregateEntry> results = new ArrayList<AggregateEntry>();

					// compute
					for (int i = 0; i < epochs.length; i++) {
						final IMdxMember epochMember = epochs[i];

						if (null != epochMember) {
							// set epoch member as the currently used context
							evalContext.setMember(epochMember);
						}

						final Map<ISet, ArrayList<IMdxMember[]>> packed;
						if (null == collec) {
							// no loop
							final ISet set = evaluator.evaluateSet(setExpression);
							packed = Collections.singletonMap(set, new ArrayList<IMdxMember[]>(0));
						} else {
							packed = new HashMap<ISet, ArrayList<IMdxMember[]>>();

							long expandIndex = 0;
							final Cursor c = collec.getCursor(expandIndex);
							while (expandIndex < size) {
								expandIndex++;
								c.next();
								// A fresh array is needed for each combination, because it is kept
								// in the grouping map after the cursor moves on.
								final IMdxMember[] override = new IMdxMember[collec.getHierarchyCount()];
								for (int j = 0; j < override.length; j++) {
									override[j] = c.getMember(j);
									evalContext.setMember(override[j]);
								}
								final ISet set = evaluator.evaluateSet(setExpression);
								// Combinations are grouped by the set they produce. Combinations
								// that yield an equal set share one subcube.
								ArrayList<IMdxMember[]> associated = packed.get(set);
								if (associated == null) {
									associated = new ArrayList<IMdxMember[]>();
									packed.put(set, associated);
								}
								associated.add(override);
							}
						}
						// When every combination yields the same set, the overrides make no
						// difference. A single entry without overrides is enough.
						if (packed.size() == 1) {
							// simple regrouping by ascendants
							final AggregateSubCubeContext sc = createSubCubeContext(packed.keySet().iterator().next());
							results.add(new AggregateEntry(
									sc,
									new AggregatePartialOverrides(aggregateOrdinal, epochMember)));
						} else {
							// need to explode groups
							for (final Entry<ISet, ArrayList<IMdxMember[]>> packedEntries : packed.entrySet()) {
								final AggregateSubCubeContext sc = createSubCubeContext(packedEntries.getKey());
								results.add(new AggregateEntry(
										sc,
										new AggregatePartialOverrides(
												packedEntries.getValue(),
												epochMember,
												aggregateOrdinal)));
							}
						}
					}

					return results;
				} finally {
					((IEvaluationContext) evaluator.getContext()).pop();
				}
			}

		} else {
			// No range to expand: the set is evaluated once in the current context.
			final AggregateSubCubeContext sc = createSubCubeContext(evaluator.evaluateSet(setExpression));
			return Collections.singletonList(new AggregateEntry(sc, new AggregatePartialOverrides(aggregateOrdinal)));
		}
	}

	/**
	 * @param from the values to filter
	 * @param in the values to remove
	 * @return the values of {@code from} not contained in {@code in}, or {@code from} itself if none is removed
	 */
	protected static int[] removeAll(int[] from, TIntSet in) {
		final TIntArrayList result = new TIntArrayList(from.length);
		for (int i = 0; i < from.length; i++) {
			if (!in.contains(from[i])) {
				result.add(from[i]);
			}
		}
		// Returns the input array itself when nothing was removed. The caller detects an impact by
		// comparing lengths.
		return result.size() == from.length ? from : result.toArray();
	}

	/**
	 * Evaluates the accumulation of a single aggregation over a set of pairs combining particular members for
	 * dimensions and the pivot measure.
	 * 
	 * @param aggregateOrdinal the id of the hierarchy calculated by the topSolveOrder aggregate function
	 * @param setExpression the MDX set expression for the aggregation (whose evaluation is executed in range-level)
	 * @param templateTuple a general tuple serving as a base (contains the Measure Member)
	 * @param with the entry of the previous aggregate explosion, null for the first one
	 * 
	 * @return an entry containing the subcube properties and the override member tuples
	 */
	protected List<AggregateEntry> evaluateGroupedSubCubesWith(
			final int aggregateOrdinal,
			final IExpression setExpression,
			final ITuple templateTuple,
			final AggregateEntry with) throws MdxException {
		final IEvaluationContext evalContext = (IEvaluationContext) evaluator.getContext();
		// USE DEFAULT CONTEXT
		evalContext.push(evalContext.getDefaultContext());
		try {
			// see now if result is ordered depending on what we do afterwards
			evalContext.set(ExecutionFlag.ORDERED, false);
			// feed the context with other overrides, excepts for the output
			// subcube and ranges OTHER than the "from members". See if from is impacted by it.

			// dump interesting overrides
			int[] dependencies = ExecUtils.getDependencies(setExpression, evalContext.getCube().getHierarchyCount());

			boolean isImpactedByWith = false;
			if (with != null) {
				// compute dependencies remaining after removing "with" hierarchies
				final int[] newDependencies = removeAll(dependencies, with.getPartialOverrides().getExpressedHierarchies());
				// The set is impacted when it depends on at least one hierarchy expressed by the
				// previous entry. Those hierarchies are dropped from the dependencies because the
				// previous entry's overrides supply them.
				isImpactedByWith = newDependencies.length != dependencies.length;
				// if the size stays the same, with has no impact on the super set
				dependencies = newDependencies;
			}

			// hold ranges
			List<IMdxMember> rangeDependencies = null;
			for (int d = 0; d < dependencies.length; d++) {
				final IMdxMember dependency = templateTuple.getMember(dependencies[d]);

				/*
				 * context that are not considered as impacting the aggregate can be masked, to avoid computing the
				 * impacts and deal with all only using the required calculated members (aggregate sources) + measure
				 * member + range
				 */
				final int dependencyOrdinal = dependency.getHierarchy().getOrdinal();
				// The aggregate's own hierarchy is never set from the template.
				if (dependencyOrdinal != aggregateOrdinal) {
					// Range members are both collected for expansion and set in the context.
					if (dependency.isRange()) {
						// range
						if (rangeDependencies == null) {
							rangeDependencies = new ArrayList<IMdxMember>();
						}
						rangeDependencies.add(dependency);
					} else if (dependency.isCalculated()
							&& (null == with
									|| !with.getPartialOverrides().getAggregateOrdinals().contains(dependencyOrdinal))) {
						// calculated members that are not aggregate sources are masked
						continue;
					}
					evalContext.setMember(dependency);
				}

			}

			// Not impacted: the set is evaluated once, and every result is combined with the
			// previous entry's subcube and overrides.
			if (!isImpactedByWith) {
				// evaluate using the current state of the evaluation context
				final List<AggregateEntry> evalCurrent = evaluateCurrentGroupedSubCube(aggregateOrdinal, setExpression, rangeDependencies);
				if (with == null) {
					return evalCurrent;
				} else {
					for (final AggregateEntry entry : evalCurrent) {
						// intersect the subcube
						entry.getSubCubeContext().intersectDisjoinedHierarchies(with.getSubCubeContext());
						// merge the partial overrides
						entry.getPartialOverrides().join(with.getPartialOverrides());
					}
					return evalCurrent;
				}
			} else {
				/*
				 * set is impacted so we have to evaluate it under different partial overrides contextual entries
				 * (maximum N* M members (because of agg)*/

				final List<AggregateEntry> results = new ArrayList<AggregateEntry>();

				// to evaluate
				final AggregatePartialOverrides partialOverrides = with.getPartialOverrides();

				// set epoch as the default of the evaluation context
				if (null != partialOverrides.getEpochOverride()) {
					evalContext.setMember(partialOverrides.getEpochOverride());
				}

				ArrayList<IMdxMember[]> memberOverrides = partialOverrides.getOverrides();
				// With no override tuples, a single empty array makes the loop run once with only
				// the epoch applied.
				if (memberOverrides.isEmpty()) {
					memberOverrides = new ArrayList<IMdxMember[]>(1);
					memberOverrides.add(new IMdxMember[0]);
				}

				for (final IMdxMember[] withOverrides : memberOverrides) {

					// effectively apply with on the context
					evalContext.setMembersQuick(withOverrides);

					final List<AggregateEntry> evalCurrent = evaluateCurrentGroupedSubCube(aggregateOrdinal, setExpression, rangeDependencies);

					for (final AggregateEntry entry : evalCurrent) {
						// intersect the subcube
						entry.getSubCubeContext().intersectDisjoinedHierarchies(with.getSubCubeContext());
						// concolidate the partial overrides
						entry.getPartialOverrides().join(withOverrides);
						// The previous entry's aggregate ordinals and epoch are carried into each
						// result. Conflicting epochs throw.
						entry.getPartialOverrides().join(
								partialOverrides.getAggregateOrdinals(),
								partialOverrides.getEpochOverride());
						results.add(entry);
					}

				}

				return results;
			}
		} finally {
			evalContext.pop();
		}
	}

	/**
	 * Recursively evaluates the grouped subcubes of the remaining aggregate formulas.
	 * 
	 * @param formulaIterator iterator over the aggregate formulas still to evaluate
	 * @param templateTuple a general tuple serving as a base
	 * @return the aggregate entries
	 */
	protected List<AggregateEntry> evaluateGroupedSubCubes(final Iterator<IMdxFormulaMember> formulaIterator, final ITuple templateTuple)
			throws MdxException {
		// Called with no formula left is a usage error. The recursion always stops while one
		// formula remains.
		if (!formulaIterator.hasNext()) {
			throw new IllegalStateException();
		}

		final IMdxFormulaMember currentFormula = formulaIterator.next();
		// The first argument of the aggregate function call is taken as the set to aggregate.
		final IExpression setExpression = (IExpression) ((IFunctionCall) currentFormula.getExpression()).getArgs().get(0);
		final int aggregateOrdinal = currentFormula.getHierarchy().getOrdinal();

		// The last formula is evaluated first. Each earlier formula is evaluated against every
		// entry of the later ones, so the entry counts multiply. For example, 2 entries times 3
		// gives 6.
		if (formulaIterator.hasNext()) {
			// not last formula
			final List<AggregateEntry> from = evaluateGroupedSubCubes(formulaIterator, templateTuple);
			final List<AggregateEntry> results = new ArrayList<AggregateEntry>(from.size());
			for (final AggregateEntry fromEntry : from) {
				results.addAll(evaluateGroupedSubCubesWith(aggregateOrdinal, setExpression, templateTuple, fromEntry));
			}
			return results;
		} else {
			// last formula
			return evaluateGroupedSubCubesWith(aggregateOrdinal, setExpression, templateTuple, null);
		}
	}

	/**
	 * Checks that the set does not span on multiple dimensions
	 * 
	 * @param fromSet the set expression to check
	 * @throws MdxException
	 */
	@SuppressWarnings("static-method")
	protected void validateSet(ISet fromSet) throws MdxException {
		// An aggregate set may span only one hierarchy. More than one is rejected with the
		// hierarchies in the message.
		if (fromSet.getHierarchyCount() > 1) {
			throw new MdxException("activepivot-mdx", "ERR_AGGREGATE_DIMENSIONALITY", new Object[] { Arrays.toString(HaveDimensionality.extractHierarchies(fromSet)) });
		}
	}

	/**
	 * Try to segment the tuples by their subcube and grant permissions
	 * 
	 * @param tuples the tuples to segment
	 * @return the tuples grouped by subcube
	 */
	@SuppressWarnings("static-method")
	protected Map<ISubCubeProperties, Set<ITuple>> groupBySubCubes(final Set<ITuple> tuples) {
		// by default set the tuples as a whole
		return Collections.<ISubCubeProperties, Set<ITuple>> singletonMap(vtcontainer.getSubCube(), tuples);
	}

	/**
	 * Method allowing to query the pivot to compute a set of tuples
	 * 
	 * @param key aggregate key
	 * @param versionRestriction version restriction
	 * @param tuples tuples
	 * @param entry aggregate entry
	 * 
	 * @return val intermediate result
	 */
	protected P pivotEval(
			final AggregateKey key,
			final IMdxVersionRestriction versionRestriction,
			final Set<ITuple> tuples,
			final AggregateEntry entry) {

		// execute the query on pivot
		final IMdxCube cube = ((IEvaluationContext) evaluator.getContext()).getCube();

		// get the epoch override for the current task. if none, take the given restriction
		IMdxVersionRestriction versionRestriction2 = versionRestriction;
		if (entry != null) {
			// An epoch override fixed by the aggregate entry replaces the given version
			// restriction for this query.
			final IMdxMember epochOverride = entry.getPartialOverrides().getEpochOverride();
			if (null != epochOverride) {
				versionRestriction2 = cube.getEpochManager().asRestriction(epochOverride);
			}
		}

		// Get current Context
		final IActivePivotContext pivotContext = ((IEvaluationContext) evaluator.getContext()).getPivotContext();

		// compute subcube to apply
		final ISubCubeProperties subCubeProperties = subCubeToApply(entry, cube, pivotContext);

		// No access means no values at all, so an empty main result is returned before any query
		// is built.
		if (subCubeProperties != null && !subCubeProperties.isAccessGranted()) {
			// query should not return any values
			return getIntermediateResultHandler().createMainResult();
		}

		final TupleFixedPatternFinder patternFinder = new TupleFixedPatternFinder(cube);

		// build request
		final NonVisualSubCube nonVisualSubCube = (NonVisualSubCube) pivotContext.get(NonVisualSubCube.class);
		final Set<ILocation> locations = new LocationSet();

		final Set<String> measures = new HashSet<String>();
		findMeasuresAndLocations(
				tuples,
				entry,
				cube,
				patternFinder,
				subCubeProperties,
				nonVisualSubCube,
				locations,
				measures);

		// query the pivot
		if (locations.isEmpty()) {
			// nothing to request, the tuples have been filtered out by permissions
			return getIntermediateResultHandler().createMainResult();
		} else {
			final IMdxMember[] template = patternFinder.asTupleArray();
			if (null != key) {
				// Aggregate formula members are written into the template at their hierarchy
				// ordinals. Results are then recorded against the formula members, not against the
				// queried members.
				for (final IMdxFormulaMember fm : key.getAggregates()) {
					template[fm.getHierarchy().getOrdinal()] = fm;
				}
			}

			final Set<ILocation> newLocs;

			final int epochOrdinal = cube.getEpochHierarchyOrdinal();
			boolean epochDim = epochOrdinal >= 0;
			// rewrite in "no-branch" uncompressed mode
			if (epochDim) {
				// Locations are rewritten from copies, so the original location set is left
				// unchanged.
				newLocs = new LocationSet(locations.size());
				for (final ILocation l : locations) {
					newLocs.add(new Location(MdxCubeUtil.rewriteLocation(cube, l.arrayCopy())));
				}
			} else {
				newLocs = locations;
			}

			final GetAggregatesQuery gaq = new GetAggregatesQuery(newLocs, measures, cube.getActiveMeasures());
			gaq.setPivotId(cube.getName());

			// A one-element array serves as an out-parameter, since the method already returns the
			// versions and branches as a pair.
			final boolean[] _realtime = new boolean[1];
			final IPair<List<IPair<IActivePivotVersion, IMdxMember[]>>, Set<String>> versionsAndBranches = getVersionsAndBranches(cube, template, versionRestriction2, _realtime);
			final boolean realtime = _realtime[0];
			final Set<String> rtBranches = versionsAndBranches.getRight();

			final List<IPair<IActivePivotVersion, IMdxMember[]>> versions = versionsAndBranches.getLeft();
			final int pivotDependencyId;
			// With no version to query, nothing is registered and the result is empty.
			if (!versions.isEmpty()) {
				pivotDependencyId = registerPivotDependency(subCubeProperties, gaq, realtime, rtBranches);
			} else {
				// We immediately return an empty result and we register nothing as any other dependency will be void
				return getIntermediateResultHandler().createMainResult();
			}

			// A negative dependency id also means an empty result. In that case no version
			// dependencies are registered.
			if (pivotDependencyId >= 0) {
				// Registering versions dependencies
				registerVersionsDependencies(versions);
			} else {
				// We immediately return an empty result and we register nothing as any other dependency will be void
				return getIntermediateResultHandler().createMainResult();
			}

			// Save previous ISubcube in the evaluation context
			final ISubCubeProperties previousSC = pivotContext.get(ISubCubeProperties.class);
			// set new subcube
			pivotContext.set(ISubCubeProperties.class, subCubeProperties);
			P taskResult;
			try {

				// Querying the pivot on several versions
				final GaqExecutionTask task = new GaqExecutionTask(pivotContext, gaq, versions);

				task.compute();

				// Extract query timeout
				final IQueriesTimeLimit queryTime = pivotContext.get(IQueriesTimeLimit.class);
				// A missing limit, or one that is zero or negative, falls back to 10 seconds for
				// each wait slice. It is not a bound on the total wait.
				final int queryLimit = queryTime != null ? queryTime.getTimeLimitInSeconds() : -1;
				final int time = queryLimit > 0 ? queryLimit : 10;

				while (true){
					try {
						// Waits in slices of 1.1 times the query time limit, turned into
						// milliseconds. For example, a 10 second limit gives 10 * 1100 = 11000 ms
						// per wait. A timeout does not end the query. The loop waits again unless
						// the current thread turns out to be interrupted while the task is still
						// unfinished.
						taskResult = task.get(time * 1100, TimeUnit.MILLISECONDS);
						break;
					} catch (InterruptedException e) {
						throw new MdxRuntimeException(
								"The current MDX query was interrupted",
								e);
					} catch (ExecutionException e) {
						throw new MdxRuntimeException(
								"The current computation of the MDX query threw an exception",
								e);
					} catch (TimeoutException te) {
						// Time out reached:
						// checking that the computation has not been interrupted in a different way
						try {
							// If this returns normally, the catch ends and the while loop waits
							// again. If it throws but the task is already done, continue lets the
							// next get return the result at once.
							CancellationUtils.checkCurrentInterruption();
						} catch (final Throwable ce) {
							// The current thread has been interrupted, but how?
							if (task.isDone())
								// If the task is done...
								continue;

							// If the task has been interrupted while not being complete it is a problem
							String mdxQuery = null;
							try {
								mdxQuery = getMDXQuery();
							} catch (QuartetRuntimeException qre) {
								ce.addSuppressed(qre);
							}
							// Preparing the message
							final StringBuffer buffer = new StringBuffer();
							buffer.append(
									"At least one thread in the thread's family for the aggregation query : ")
									.append(System.lineSeparator())
									.append(gaq)
									.append(System.lineSeparator())
									.append("has been interrupted, but the MDX query parent has not been interrupted. ")
									.append(System.lineSeparator())
									.append(mdxQuery)
									.append("MDX : ")
									.append(mdxQuery);
							final String message = buffer.toString();
							final IllegalStateException exception = new IllegalStateException(
									message,
									te);
							LOGGER.log(
									Level.SEVERE,
									message,
									exception);
							throw exception;
						}
					}
				}

			} finally {
				// Restore previous ISubcube in the current context
				pivotContext.set(ISubCubeProperties.class, previousSC);
			}
			// A null result is replaced by an empty one before the task dependency is registered,
			// so registration never receives null.
			if (null == taskResult) {
				taskResult = getIntermediateResultHandler().createMainResult();
			}
			registerTaskDependency(template, pivotDependencyId, taskResult);
			return taskResult;
		}
	}

	/**
	 * Registers the epochs of the given versions as dependencies of the result.
	 * 
	 * @param versions the queried versions
	 */
	protected void registerVersionsDependencies(final List<IPair<IActivePivotVersion, IMdxMember[]>> versions) {
		// track epoch and branches
		final Set<IEpoch> epochs = result.getPivotDependency().getEpochsDependencies();
		for (final IPair<IActivePivotVersion, IMdxMember[]> pair : versions) {
			epochs.add(pair.getLeft().getEpoch());
		}
	}

	/**
	 * Collects the granted measures and locations to query for the given tuples.
	 * 
	 * @param tuples
	 * @param entry
	 * @param cube
	 * @param patternFinder
	 * @param subCubeProperties
	 * @param nonVisualSubCube
	 * @param locations
	 * @param measures
	 */
	protected static void findMeasuresAndLocations(
			final Set<ITuple> tuples,
			final AggregateEntry entry,
			final IMdxCube cube,
			final TupleFixedPatternFinder patternFinder,
			final ISubCubeProperties subCubeProperties,
			final NonVisualSubCube nonVisualSubCube,
			final Set<ILocation> locations,
			final Set<String> measures) {
		// add each location and each measure once
		final MutableTupleLocation tuple2Loc = new MutableTupleLocation(cube.getHierarchyCount());
		if (entry != null) {
			// apply the aggregate op
			final IMdxMember[] ascendants = (IMdxMember[]) entry.getSubCubeContext().getAscendants().values().toArray(new IMdxMember[0]);

			for (final ITuple tuple : tuples) {

				tuple2Loc.apply(tuple);

				for (int i = 0; i < ascendants.length; i++) {
					tuple2Loc.setMember(ascendants[i]);
				}

				// set candidate for the future locations and measures
				// if no granted measure, ignore
				boolean atLeastOneMeasure = false;
				for (final IMdxMember measureMember : cube.expandPivot(tuple.getMember(0))) {
					if (isMeasureGranted(measureMember, nonVisualSubCube, subCubeProperties)) {
						measures.add(measureMember.getName());
						atLeastOneMeasure = true;
					}
				}
				// A tuple with no granted measure adds no location.
				if (atLeastOneMeasure) {
					// if no override, do the tuple and add it
					if (entry.getPartialOverrides().getOverrides().isEmpty()) {
						if (areFixedMembersGranted(nonVisualSubCube, tuple2Loc)) {
							patternFinder.addTuple(tuple2Loc);
							final ILocation loc = tuple2Loc.createLocation();
							locations.add(loc);
						}
					} else {
						// expand overrides
						for (final IMdxMember[] overrides : entry.getPartialOverrides().getOverrides()) {
							// Every override array covers the same hierarchies, so each pass
							// overwrites the previous override completely before the location is
							// taken.
							for (int i = 0; i < overrides.length; i++) {
								tuple2Loc.setMember(overrides[i]);
							}

							if (areFixedMembersGranted(nonVisualSubCube, tuple2Loc)) {
								patternFinder.addTuple(tuple2Loc);
								final ILocation loc = tuple2Loc.createLocation();
								locations.add(loc);
							}
						}
					}
				}
			}

		} else {

			for (final ITuple tuple : tuples) {
				tuple2Loc.apply(tuple);
				boolean atLeastOneMeasure = false;
				// Measure 0 of the tuple is expanded into the pivot measures it stands for. Each
				// granted name is added once, because the target is a set.
				for (final IMdxMember measureMember : cube.expandPivot(tuple.getMember(0))) {
					if (isMeasureGranted(measureMember, nonVisualSubCube, subCubeProperties)) {
						measures.add(measureMember.getName());
						atLeastOneMeasure = true;
					}
				}
				if (atLeastOneMeasure && areFixedMembersGranted(nonVisualSubCube, tuple2Loc)) {
					final ILocation loc = tuple2Loc.createLocation();
					locations.add(loc);
					patternFinder.addTuple(tuple);
				}
			}
		}
	}

	/**
	 * @param measure
	 * @param nonVisualSc
	 * @param sc
	 * @return true granted
	 */
	protected static boolean isMeasureGranted(final IMdxMember measure, final NonVisualSubCube nonVisualSc, final ISubCubeProperties sc) {
		// && binds tighter than ||. MDX active measure members are therefore granted whatever the
		// subcube and the non visual subcube say. A null subcube or a null non visual subcube puts
		// no restriction on its own side.
		return (sc == null || sc.isMeasureGranted(measure.getName())) && (nonVisualSc == null || nonVisualSc.isGranted(measure))
				|| MdxActiveMeasureMember.isMdxActiveMeasureMember(measure); // support DEFERRED CALC MEASURES
	}

	/**
	 * @param entry
	 * @param cube
	 * @param pivotContext
	 * @return the ISubCube to apply
	 */
	protected static ISubCubeProperties subCubeToApply(final AggregateEntry entry, final IMdxCube cube, final IActivePivotContext pivotContext) {
		ISubCubeProperties subCubeProperties;
		if (entry != null) {
			subCubeProperties = entry.getSubCubeContext().getSubCube();
			// A subcube without access is returned unchanged, so that pivotEval returns an empty
			// result without querying.
			if (subCubeProperties != null && !subCubeProperties.isAccessGranted()) {
				return subCubeProperties;
			}
		} else {
			subCubeProperties = null;
		}

		if (null != subCubeProperties) {
			// combine the subcube property to the one currently in context because of permission
			final ISubCubeProperties oldSC = pivotContext.get(ISubCubeProperties.class);

			// The entry's subcube is intersected with the one already in the context, so
			// permissions in the context always still apply.
			final ISubCubeProperties tmp = oldSC == null ? subCubeProperties : oldSC.intersect(subCubeProperties);
			return MdxCubeUtil.rewriteSubCube(cube, tmp);
		} else {
			return MdxCubeUtil.rewriteSubCube(cube, pivotContext.get(ISubCubeProperties.class));
		}
	}

	/**
	 * @param cube
	 * @param template
	 * @return the versions and branches
	 */
	protected static IPair<List<IPair<IActivePivotVersion, IMdxMember[]>>, Set<String>> getVersionsAndBranches(
			final IMdxCube cube,
			final IMdxMember[] template,
			final IMdxVersionRestriction versionRestriction,
			boolean[] realtime) {
		final int epochOrdinal = cube.getEpochHierarchyOrdinal();
		final boolean epochDim = epochOrdinal >= 0;
		Set<String> rtBranches;
		List<IPair<IActivePivotVersion, IMdxMember[]>> versions;
		// Without an epoch hierarchy, the cube's current version is queried once with the
		// unchanged template. The query is marked real-time on the master branch.
		if (!epochDim) {
			realtime[0] = true;
			versions = Collections.singletonList(new Pair<IActivePivotVersion, IMdxMember[]>(
					cube.getVersion(),
					template));
			rtBranches = Collections.singleton(IEpoch.MASTER_BRANCH_NAME);
		} else {
			versions = new ArrayList<IPair<IActivePivotVersion, IMdxMember[]>>();
			final Set<String> rtCandidates = new HashSet<String>();
			versionRestriction.forEach(new IMdxVersionRestriction.IMdxVersionConsumer() {

				@Override
				public void accept(IActivePivotVersion version, IMdxMember member, boolean rtime) {
					if (rtime) {
						realtime[0] = true;
						rtCandidates.add(version.getEpoch().getBranch());
					}
					// Each version gets its own copy of the template, holding that version's epoch
					// member at the epoch ordinal. The shared template is left unchanged.
					final IMdxMember[] templateToUse = template.clone();
					templateToUse[epochOrdinal] =
							member;
					versions.add(new Pair<IActivePivotVersion, IMdxMember[]>(version, templateToUse));
				}
			});
			// Real-time on new branches is recorded as a set holding only null instead of the
			// branches collected above.
			if (versionRestriction.isRealTimeOnNewBranches()) {
				rtBranches = Collections.singleton(null);
			} else {
				rtBranches = rtCandidates;
			}
		}
		return new Pair<List<IPair<IActivePivotVersion, IMdxMember[]>>, Set<String>>(versions, rtBranches);
	}

	@SuppressWarnings("unchecked")
	protected static String getMDXQuery() {
		Field field1 = null;
		Field field2 = null;
		ICancellableTask ct = null;
		try {
			field1 = CancellationUtils.class.getDeclaredField("currentTask");
			field1.setAccessible(true);
			ThreadLocal<ICancellableTask> thread = (ThreadLocal<ICancellableTask>) field1.get(null);
			final ICancellableTask currentTask = thread.get();

			field2 = CancellableForkJoinTask.class.getDeclaredField("previousTask");
			field2.setAccessible(true);
			ct = (ICancellableTask) field2.get(currentTask);
		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
			throw new QuartetRuntimeException("A problem occurred while recovering the MDX query", e);
		} finally {
			if (field1 != null) {
				field1.setAccessible(false);
			}
			if (field2 != null) {
				field2.setAccessible(false);
			}
		}
		return Objects.toString(ct);
	}

	/**
	 * Fork Join task in charge of querying the pivot and copying the result into out cell set. It may again fork
	 * sub-task for every version.
	 * 
	 * The partial result of this task are the intermediate result of every inner tasks that has completed.
	 */
	protected class GaqExecutionTask extends ContextualCancellableCountedCompleter<P> {

		/** Serial UID */
		private static final long serialVersionUID = -3374657157168725218L;

		/** GAQ to execute */
		protected final IGetAggregatesQuery gaq;

		/** Versions on which to execute the GAQ */
		protected final IPair<IActivePivotVersion, IMdxMember[]>[] versions;

		/** Starting position of this task inside the version array */
		protected final int from;

		/** End position of this task inside the version array */
		protected final int to;

		/** Result of the execution */
		protected P taskResult;

		/** Child tasks, all executing the same GAQ on different versions */
		protected Collection<GaqExecutionTask> childrenTasks;

		/**
		 * Constructor
		 * 
		 * @param contextToSet the context on which to run
		 * 
		 * @param gaq the {@link IGetAggregatesQuery} to execute on each version
		 * @param versions the versions on which to execute
		 */
		@SuppressWarnings("unchecked")
		public GaqExecutionTask(final IContext contextToSet, final IGetAggregatesQuery gaq, final List<IPair<IActivePivotVersion, IMdxMember[]>> versions) {
			// The root task takes over the calling thread's interruptor, so cancelling the caller
			// reaches the forked version queries.
			super(
					CancellationUtils.getCurrentInterruptor(),
					contextToSet);
			this.gaq = gaq;
			this.versions = versions.toArray(new IPair[0]);
			this.from = 0;
			this.to = this.versions.length;
		}

		/**
		 * Constructor for child tasks
		 * 
		 * @param completer the parent task
		 * @param contextToSet the context on which to run
		 * @param gaq GAQ to execute
		 * @param versions versions on which to execute
		 * @param from starting index (in the version array) of this child
		 * @param to ending index (in the version array) of this child
		 */
		protected GaqExecutionTask(
				CountedCompleter<?> completer,
				IContext contextToSet,
				IGetAggregatesQuery gaq,
				IPair<IActivePivotVersion, IMdxMember[]>[] versions,
				int from,
				int to) {
			super((CountedCompleter<Object>) completer, contextToSet);
			this.gaq = gaq;
			this.versions = versions;
			this.from = from;
			this.to = to;
		}

		@Override
		protected void computeSafely() throws Throwable {
			int from = this.from;
			int to = this.to;

			// recursive forking till we have 1 left
			// first create child tasks as callable
			if (to - from > 1) {
				// Allocated only when the range is split. A null list means this task merges no
				// children.
				childrenTasks = new ArrayList<GaqExecutionTask>();
			}
			// Splits the version range in halves. The upper half is forked and the loop keeps the
			// lower half until one version is left. For example, [0,5) forks [2,5), then forks
			// [1,2), and keeps [0,1) for this thread. The unsigned shift keeps the midpoint
			// correct even if from + to overflows an int.
			while (to - from > 1) {
				final int mid = (from + to) >>> 1;
				final GaqExecutionTask child =
						new GaqExecutionTask(
								this,
								contextToSet,
								gaq,
								versions,
								mid,
								to);
				// Each forked child is registered with this completer, so this task only completes
				// once every child has completed.
				addChild(child);
				childrenTasks.add(child);
				child.fork();
				to = mid;
			}

			// evaluate last task in current thread
			if (to > from) {
				final IPair<IActivePivotVersion, IMdxMember[]> pair = versions[from];
				final IActivePivotVersion version = pair.getLeft();

				// Each GaqExecutionTask creates at most one of these, for versions[from]. Its
				// setRawResult on the parent therefore never overwrites another query's result.
				final AddQueryResultToCellSetTask addQueryResultToCellSetTask =
						new AddQueryResultToCellSetTask(
								this,
								gaq,
								version,
								pair.getRight());
				addChild(addQueryResultToCellSetTask);
				addQueryResultToCellSetTask.compute();

			}
		}

		/**
		 * Releases this task's own pending slot. onRegularCompletion runs only after this call and
		 * all child completions.
		 */
		@Override
		protected void afterCompute(final Throwable t) {
			// so that we can wait for all subtask completion
			tryComplete();
		}

		/**
		 * The local version's result is already in taskResult through setRawResult. The children's
		 * results are merged onto it in fork order. Null child results are skipped.
		 */
		@Override
		protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
			if (childrenTasks != null) {
				// merge all partial results
				for (final GaqExecutionTask child : childrenTasks) {
					final P childPr = child.taskResult;
					if (childPr != null) {
						if (taskResult == null) {
							taskResult = childPr;
						} else {
							taskResult = getIntermediateResultHandler().mergeMain(taskResult, childPr);
						}
					}
				}
			}
		}

		@Override
		public P getRawResult() {
			return taskResult;
		}

		@Override
		public void setRawResult(final P result) {
			taskResult = result;
		}
	}

	/**
	 * A task that executes the query asynchronously and, once the result is received, copies the resulting cell set
	 * into the result and stores it in the parent task.
	 */
	protected class AddQueryResultToCellSetTask extends ContextualCancellableCountedCompleter<P> {

		/** Serial UID */
		private static final long serialVersionUID = -3324772337521325955L;

		/** The GAQ that is being executed */
		protected IGetAggregatesQuery gaq;

		/** The version on which we are executing */
		protected final IActivePivotVersion version;

		/** The representation of the current context */
		protected final IMdxMember[] mdxMembers;

		/** Future result of the GAQ. */
		protected Future<ICellSet> queryResult;

		/**
		 * Constructor
		 * 
		 * @param completer the parent task
		 * @param gaq the GAQ to execute
		 * @param version the version on which to execute the GAQ
		 * @param mdxMembers the representation of the current version / level members of the current context
		 */
		public AddQueryResultToCellSetTask(
				final GaqExecutionTask completer,
				final IGetAggregatesQuery gaq,
				final IActivePivotVersion version,
				final IMdxMember[] mdxMembers) {
			super(completer);
			this.gaq = gaq;
			this.version = version;
			this.mdxMembers = mdxMembers;
		}

		@Override
		protected void computeSafely() throws Throwable {
			// Starts the query and returns at once. The result is collected in
			// onRegularCompletion, after tryComplete, by blocking on this future.
			queryResult = version.executeAsync(this, gaq);
		}

		@Override
		protected void afterCompute(final Throwable t) {
			tryComplete();
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
			// wait for result first
			final ICellSet cellSet = queryResult.get();

			// swap context and execute the copy
			setContext();
			final P copyTaskResult;
			try {
				final IMdxPivotMemberDecoder decoder = ((IEvaluationContext) evaluator.getContext()).getCube().getDecoder(version.getEpoch());
				final CellSetCopyTask task = new CellSetCopyTask(contextToSet, decoder, cellSet, mdxMembers);
				copyTaskResult = task.invoke();
			} finally {
				// restore previous context
				restoreContext();
			}
			final GaqExecutionTask completer = (GaqExecutionTask) getCompleter();

			// store partial result in the parent
			completer.setRawResult(copyTaskResult);
		}

	}

	/**
	 * @param subCube
	 * @param query
	 * @param realtime
	 * @param branches
	 * @return the dependency ID of the created pivot dependency
	 */
	@SuppressWarnings("static-method")
	protected int registerPivotDependency(ISubCubeProperties subCube, IGetAggregatesQuery query, boolean realtime, Set<String> branches) {
		// default implementation
		return 0;
	}

	/**
	 * @param template
	 * @param pivotDependencyId
	 * @param taskResult
	 */
	@SuppressWarnings("static-method")
	protected void registerTaskDependency(IMdxMember[] template, int pivotDependencyId, P taskResult) {
		// default implementation does nothing
	}

	/**
	 * Writes the values of one measure of a cell set into the result, by batches of locations.
	 * 
	 * @param context the context on which the write tasks run
	 * @param decoder the decoder of the cell set locations
	 * @param cellSet the cell set to write
	 * @param template the write template
	 * @param measure the measure to write
	 * @param negativeCellSet true if all the written cells are null
	 * @return the intermediate result of the write
	 */
	public V write(
			final IContext context,
			final IMdxPivotMemberDecoder decoder,
			final ICellSet cellSet,
			final IMdxMember[] template,
			final String measure,
			final boolean negativeCellSet) {
		// The non visual subcube is looked up only when excluded cells are not to be written.
		final NonVisualSubCube nonVisualSubCube = doNotWriteNonVisualExclusions
				? (NonVisualSubCube) ((IEvaluationContext) evaluator.getContext()).getPivotContext().get(NonVisualSubCube.class)
				: null;
		final IMdxMember measureM = decoder.lookupMeasure(measure);
		final WriteOrchestrator<V> writeOrchestrator = new WriteOrchestrator<V>(
				measureM,
				template,
				this.result,
				getIntermediateResultHandler(),
				nonVisualSubCube);
		// Passes twice the allowed core count when running inside a fork-join pool (16 for 8
		// cores), and 0 otherwise.
		final PendingTaskModerator moderator = new PendingTaskModerator(ForkJoinTask.inForkJoinPool() ? NUM_CORES << 1 : 0);
		final WriteTask<?>[] lastTask = new WriteTask[1];
		cellSet.forEachCell(new ICellProcedure() {

			int nbCalls = 0;

			ArrayList<ILocation> locations = null;

			ArrayList<Object> values = null;

			public boolean execute(final ILocation location, final String measure, final Object value) {
				// nbCalls is incremented after the test. The interruption check therefore runs on
				// cells 1, 10001, 20001, and so on.
				if (nbCalls++ % INTERRUPTION_FACTOR == 0) {
					InterruptionUtil.checkInterruption();
				}
				// nbCalls already counts the current cell. With the default limit of 100000, the
				// exception is raised on the 100001st cell of a negative cell set.
				if (negativeCellSet && nbCalls > NEGATIVE_CELLSET_LIMIT) {
					throw new QuartetRuntimeException(String.format(
							"Negative CellSet is too big (>%d): the query will be stopped. This limit can be changed by the '%s' system property.",
							NEGATIVE_CELLSET_LIMIT,
							NEGATIVE_CELLSET_LIMIT_PROPERTY));
				}
				if (null == locations) {
					locations = writeOrchestrator.acquireLocationList();
					// A negative cell set has no value list. WriteTask sees the null list and
					// writes every cell as null.
					values = negativeCellSet ? null : writeOrchestrator.acquireValueList();
					lastTask[0] = new WriteTask<V>(context, decoder, locations, values, writeOrchestrator);
				}
				locations.add(location);
				if (null != values) {
					values.add(value);
				}
				// A full batch of 256 locations goes to its own task. The lists and lastTask are
				// cleared so that the next cell starts a new batch and the trailing invoke does
				// not run this one again.
				if (locations.size() == WriteOrchestrator.WRITE_BATCH_SIZE) {
					// the batch is full, hand it over to its write task
					locations = null;
					values = null;
					moderator.tryForkOrInvoke(lastTask[0]);
					lastTask[0] = null;
				}
				return true;
			}
		}, new String[] { measure });

		// write the last incomplete batch
		if (null != lastTask[0]) {
			lastTask[0].invoke();
		}
		moderator.joinAll();

		// Read before clear(). clear() empties the non-decodable set that this result and its
		// reporting depend on.
		final V writeResult = writeOrchestrator.getPartialResult();
		if (!writeOrchestrator.getNonDecodableMembers().isEmpty()) {
			handleNonDecodableMembers(writeOrchestrator.getNonDecodableMembers(), writeResult, negativeCellSet);
		}
		writeOrchestrator.clear();
		return writeResult;
	}

	/**
	 * Logs some of the members that could not be decoded.
	 * 
	 * @param nonDecodableLocations the hierarchy ordinals and paths of the non decodable members
	 * @param result the intermediate result of the write
	 * @param negativeCellSet true if all the written cells are null
	 */
	protected void handleNonDecodableMembers(
			final Collection<IPair<Integer, Object[]>> nonDecodableLocations,
			final V result,
			final boolean negativeCellSet) {
		// Negative cell sets are not logged.
		if (!negativeCellSet) {
			int i = 0;
			final Iterator<IPair<Integer, Object[]>> iterator = nonDecodableLocations.iterator();
			do {
				if (!iterator.hasNext()) {
					return;
				}
				final IPair<Integer, Object[]> loc = iterator.next();
				LOGGER.fine("Non existing member: " + Arrays.toString(loc.getRight()) + " at hierarchy index " + loc.getLeft());
			} while (++i <= 5);
			LOGGER.fine("... (" + (nonDecodableLocations.size() - 5) + " more)");
		}
	}

	/**
	 * A CellSet copy task that get the value from the cube set and save them into our partial result, it may be forked
	 * for fast (parallel) writes.
	 * 
	 *
	 */
	protected class CellSetCopyTask extends AContextualCancellableRecursiveBoundedTask<P> {

		/** Serial UID */
		private static final long serialVersionUID = 6429886163407436583L;

		/** The decoder */
		protected final IMdxPivotMemberDecoder decoder;

		/** The result of the GAQ */
		protected final ICellSet cellSet;

		/** The representation of the current context */
		protected final IMdxMember[] template;

		/** The measures that require to be written */
		protected final String[] measures;

		/** The negative cellset flag (all null cells) */
		protected final boolean negativeCellSet;

		/**
		 * Constructor
		 * 
		 * @param decoder the decoder
		 * @param cellSet the result of the GAQ
		 * @param template the write template
		 */
		public CellSetCopyTask(final IContext contextToSet, final IMdxPivotMemberDecoder decoder, final ICellSet cellSet, final IMdxMember[] template) {
			this(contextToSet, decoder, cellSet, template, false);
		}

		/**
		 * Constructor
		 * 
		 * @param decoder the decoder
		 * @param cellSet the result of the GAQ
		 * @param template the write template
		 * @param negativeCellSet the negative cellset flag
		 */
		public CellSetCopyTask(
				final IContext contextToSet,
				final IMdxPivotMemberDecoder decoder,
				final ICellSet cellSet,
				final IMdxMember[] template,
				final boolean negativeCellSet) {
			// Size is the number of measures and the threshold is 1. execute writes only
			// measures[from], relying on ranges of at most one measure.
			super(contextToSet, cellSet.availableMeasures().length, 1);
			this.decoder = decoder;
			this.cellSet = cellSet;
			this.measures = cellSet.availableMeasures();
			this.negativeCellSet = negativeCellSet;
			this.template = template;
		}

		@Override
		public P execute(final int from, final int to) throws Exception {
			// An empty range writes nothing and yields null.
			if (to == from) {
				return null;
			}

			final String measure = measures[from];
			return getIntermediateResultHandler().mergeIntermediateToMain(
					null,
					write(contextToSet, decoder, cellSet, template, measure, negativeCellSet));
		}

		@Override
		public P merge(final P left, final P right) {
			return getIntermediateResultHandler().mergeMain(left, right);
		}
	}

	/**
	 * Orchestrates the writes of a measure: pools the writers and lists, and accumulates the partial results.
	 * 
	 *
	 * @param <R> a write callback
	 */
	protected static class WriteOrchestrator<R extends IWriteCallback> {

		/**
		 * The default retrieval and write batch size.
		 */
		public static final int WRITE_BATCH_SIZE = 256;

		/**
		 * Pool limit.
		 */
		public static final int WRITER_POOL_LIMIT = 10;

		/**
		 * Pool limit of location lists.
		 */
		public static final int LOCATIONLIST_POOL_LIMIT = 10;

		/**
		 * A thread-safe, bounded object pool with limit.
		 */
		protected final LinkedBlockingQueue<IResultWriter> writerPool = new LinkedBlockingQueue<IResultWriter>(WRITER_POOL_LIMIT);

		/**
		 * A pool of object that may avoid frequent memory allocations necessary to create the location list used in the
		 * context of aggregated values retrieval through the main pivot GAQ execution.
		 */
		protected final LinkedBlockingQueue<ArrayList<ILocation>> locationListPool = new LinkedBlockingQueue<ArrayList<ILocation>>(LOCATIONLIST_POOL_LIMIT);

		/**
		 * A pool of object that may avoid frequent memory allocations necessary to create the value list used in the
		 * context of aggregated values retrieval through the main pivot GAQ execution.
		 */
		protected final LinkedBlockingQueue<ArrayList<Object>> valueListPool = new LinkedBlockingQueue<ArrayList<Object>>(LOCATIONLIST_POOL_LIMIT);

		/**
		 * Set of locations from CellSet that cannot be decoded.
		 */
		protected final ConcurrentMap<IPair<Integer, Object[]>, Object> nonDecodableMembers = new ConcurrentHashMap<IPair<Integer, Object[]>, Object>();

		/**
		 * The measure that is being written.
		 */
		protected final IMdxMember measureMember;

		/**
		 * The base template for any write operation. Non null elements are used to restrict the writes.
		 */
		protected final IMdxMember[] writeTemplate;

		/**
		 * The following array contains a collection of {@link NonVisualSubCube.NonVisualSubHierarchy}. Each element is
		 * associated with a non fixed hierarchy of the write template. A null value means that there is no security
		 * restriction at all.
		 */
		protected final NonVisualSubCube.NonVisualSubHierarchy[] nonVisualSubHierarchies;

		/**
		 * The destination plan result.
		 */
		protected final CellPlanResult destination;

		/**
		 * The associated intermediate result handler.
		 */
		protected final IIntermediateResultHandler<R, ?> intermResultHandler;

		/**
		 * The result value of the write operation.
		 */
		protected final AtomicReference<R> partialResult = new AtomicReference<R>();

		/**
		 * 
		 * @param measureMember the measure that is being written
		 * @param writeTemplate the base template for any write operation. Non null elements are used to restrict the
		 *        writes.
		 * @param destination the final plan result to consolidate
		 * @param intermResultHandler the intermediate result handler
		 * @param nonVisualSubCube the optional {@link NonVisualSubCube}
		 */
		public WriteOrchestrator(
				final IMdxMember measureMember,
				final IMdxMember[] writeTemplate,
				final CellPlanResult destination,
				final IIntermediateResultHandler<R, ?> intermResultHandler,
				final NonVisualSubCube nonVisualSubCube) {
			this.measureMember = measureMember;
			this.writeTemplate = writeTemplate;
			this.destination = destination;
			this.intermResultHandler = intermResultHandler;
			
			// compute visibility
			final List<NonVisualSubCube.NonVisualSubHierarchy> nvSubHierTmp = new ArrayList<>();
			if(writeTemplate != null) {
				// Index 0 holds the measure and is skipped. One entry is added for each null
				// (free) slot of the template, in ordinal order. WriteTask relies on that order
				// matching the writer's trim pattern.
				for (int i = 1/* exclude measures */; i < writeTemplate.length; i++) {
					final IMdxMember writePatternMember = writeTemplate[i];
					if (null == writePatternMember) {
						if (null != nonVisualSubCube) {
							nvSubHierTmp.add(nonVisualSubCube.getSubHierarchy(i));
						} else {
							nvSubHierTmp.add(null);
						}
					}
				}
			}
			this.nonVisualSubHierarchies = nvSubHierTmp.toArray(new NonVisualSubCube.NonVisualSubHierarchy[nvSubHierTmp.size()]);
			
		}
		
		/**
		 * @return the unwritable hierarchies within the destination plan result
		 */
		public NonVisualSubCube.NonVisualSubHierarchy[] getNonVisualSubHierarchies() {
			return nonVisualSubHierarchies;
		}
		
		/**
		 * Clear the collection. Necessary when several CellSets are decoded.
		 */
		public void clear() {
			this.writerPool.clear();
			this.locationListPool.clear();
			this.valueListPool.clear();
			this.nonDecodableMembers.clear();
		}

		/**
		 * Acquires a writer from the pool.
		 * 
		 * @return the writer
		 */
		public IResultWriter acquireWriter() {
			IResultWriter writer = writerPool.poll();
			if (null == writer) {
				writer = destination.createWriter(this.measureMember);
				writer.setPattern(this.writeTemplate);
				writer.setAutoFlush(false); // avoid writing the directly, only write those that have been well decoded
			}
			return writer;
		}
		
		/**
		 * @return members that could not be decoded.
		 */
		public Collection<IPair<Integer, Object[]>> getNonDecodableMembers() {
			return nonDecodableMembers.keySet();
		}

		/**
		 * @param hierOrdinal ordinal of the hierarchy
		 * @param path root-to-leaf path pointing to a node
		 */
		public void reportNonDecodableMember(int hierOrdinal, final Object[] path) {
			// we consolidate the requests to avoid reporting them twice
			final IPair<Integer, Object[]> p = new Pair<Integer, Object[]>(hierOrdinal, path);
			// The map is used as a concurrent set. Key and value are the same pair.
			this.nonDecodableMembers.put(p, p);
		}

		/**
		 * 
		 * @return a location list from the pool or a newly created one
		 */
		public ArrayList<ILocation> acquireLocationList() {
			ArrayList<ILocation> locations = locationListPool.poll();
			if (null == locations) {
				locations = new ArrayList<ILocation>();
			} else {
				// Lists only return to the pool through the release methods, which clear them
				// first.
				assert locations.isEmpty() : String.valueOf(locations.size());
			}

			return locations;
		}

		/**
		 * @return A value list from the pool or a new one
		 */
		public ArrayList<Object> acquireValueList() {
			ArrayList<Object> values = valueListPool.poll();
			if (null == values) {
				values = new ArrayList<Object>();
			} else {
				assert values.isEmpty() : String.valueOf(values.size());
			}
			return values;
		}

		/**
		 * 
		 * @param writer the writer to release
		 */
		public void releaseWriter(final IResultWriter writer) {
			// Flushed before pooling because the writer has auto-flush turned off. Unflushed
			// writes would otherwise be left in a writer that someone else reuses.
			writer.flush();
			writerPool.offer(writer);
		}

		/**
		 * @param valueIndex the value index of the writer
		 * @return a new intermediate result
		 * @see IIntermediateResultHandler#createIntermediateResult(int)
		 */
		public R createIntermediatePartialResult(final int valueIndex) {
			return intermResultHandler.createIntermediateResult(valueIndex);
		}

		/**
		 * Synchronized accumulation of partial results.
		 * 
		 * @param result the result to offer
		 */
		public void offerIntermediatePartialResult(final R result) {
			if (null == result) {
				return;
			}

			R tmp;
			R newPR;
			// Lock-free accumulation. Under contention, mergeIntermediate may run several times on
			// the same inputs and only one outcome is kept. It must therefore leave tmp and result
			// usable when its output is discarded.
			do {
				tmp = partialResult.get();
				newPR = intermResultHandler.mergeIntermediate(tmp, result);
			} while (!partialResult.compareAndSet(tmp, newPR));
		}

		/**
		 * Release used location list and push it back to the pool for future reuse.
		 * 
		 * @param locations the locations to release
		 */
		public void releaseLocationList(final ArrayList<ILocation> locations) {
			locations.clear();
			this.locationListPool.offer(locations);
		}

		/**
		 * Release used values list and push it back to the pool for future reuse.
		 * 
		 * @param values the values to release
		 */
		public void releaseValueList(final ArrayList<Object> values) {
			values.clear();
			this.valueListPool.offer(values);
		}

		/**
		 * @return the partial result of the write operation
		 */
		public R getPartialResult() {
			return partialResult.get();
		}

	}

	/**
	 * In charge of translating the cell set into the result.
	 *
	 */
	protected static class WriteTask<T extends IWriteCallback> extends ContextualCancellableRecursiveAction {

		/** Serial UID */
		private static final long serialVersionUID = 1L;

		/** The location list to write */
		protected final ArrayList<ILocation> locations;

		/** The values to write */
		protected final ArrayList<Object> values;

		/** Manage resources acquisition and write orchestration */
		protected final WriteOrchestrator<T> writeOrchestrator;

		/** Local like decoder, from locations to IMdxMember */
		protected final IMdxPivotMemberDecoder decoder;

		public WriteTask(
				final IContext contextToSet,
				final IMdxPivotMemberDecoder decoder,
				final ArrayList<ILocation> locations,
				final ArrayList<Object> values,
				final WriteOrchestrator<T> writeOrchestrator) {
			super(contextToSet);
			this.decoder = decoder;
			this.writeOrchestrator = writeOrchestrator;
			this.locations = locations;
			this.values = values;
		}

		@Override
		protected void compute() {
			InterruptionUtil.checkInterruption();

			final IResultWriter writer = writeOrchestrator.acquireWriter();
			// With no value list, the writer is told that every write is null.
			writer.setAllWritesAreNulls(values == null);

			// new instance that depends on the value index of the writer
			final T res = writeOrchestrator.createIntermediatePartialResult(writer.getValueIndex());
			// A callback is attached only when the handler provides one. The partial result may
			// then stay null.
			if (null != res) {
				writer.setWriteCallback(res);
			}

			// nonVisualSubHierarchies is indexed by the same position j as this pattern. Both must
			// list the free hierarchies in the same order.
			final int[] trimPattern = writer.getTrimOffsetPattern();

			// Locations and values are parallel lists. Value i belongs to location i.
			if (values != null && values.size() != locations.size()) {
				throw new IllegalStateException();
			}

			ILocation lastLocation = null;
			IMdxMember[] lastTrimmed = null;

			final NonVisualSubCube.NonVisualSubHierarchy[] nonVisualSubHierarchies = writeOrchestrator.getNonVisualSubHierarchies();

			for (int i = 0; i < locations.size(); i++) {
				final ILocation current = locations.get(i);
				final Object value = values != null ? values.get(i) : null;

				final IMdxMember[] trimmed = new IMdxMember[trimPattern.length];
				boolean isValid = true;
				for (int j = 0; j < trimmed.length; j++)

				{
					// Trim pattern entries are cube hierarchy ordinals, and ordinal 0 is the
					// measures. Location coordinates leave the measures out, so they are shifted
					// by one. For example, ordinal 3 reads location hierarchy 2. lookup adds the 1
					// back for the decoder.
					final int hierIndex = trimPattern[j] - 1;

					final IMdxMember lookupJ;

					if (lastLocation == null) {
						// start from root if no location
						lookupJ = lookup(current, hierIndex, null);
					} else {

						/*
						 * the locations are ordered so we can try to optimize the lookup avoiding to traverse all
						 * levels each time by checking the last location and look up from the lowest match parent,
						 * assuming parent members are the first part of the location. so for instance if lastLocation
						 * is (2000, PARIS) and current is (2000, LONDON)... from lastTrimmed (that was category -> 2000
						 * -> PARIS) get the parent (category -> 2000)... using the decoder end return as the result
						 * for "LONDON".
						 */

						final int lastDepth = lastLocation.getLevelDepth(hierIndex);
						final int currDepth = current.getLevelDepth(hierIndex);
						final int minDepth = Math.min(lastDepth, currDepth);

						// c counts the leading coordinates shared with the previous location. The
						// walk stops at the first difference, so only a common prefix is reused.
						int c = 0;
						while (c < minDepth) {
							if (Members.equalsDiscriminator(
									lastLocation.getCoordinate(
											hierIndex,
											c),
									current.getCoordinate(hierIndex, c))) {
								c++;
							} else {
								break;
							}
						}

						// A null lastTrimmed[j] means the previous row could not be decoded on
						// this hierarchy, so the lookup restarts from the root. With c == 0 there
						// is no shared prefix to start from.
						if (c > 0 && null != lastTrimmed[j]) {
							// start from the match
							lookupJ = lookup(current, hierIndex, (IMdxPivotMember) Members.getParent(lastTrimmed[j], lastDepth - c));
						} else {
							// start from root
							lookupJ = lookup(current, hierIndex, null);
						}
					}

					trimmed[j] = lookupJ;

					// The loop does not stop at an undecodable member. Every hierarchy is still
					// looked up, so all undecodable members of the row are reported. Once the row
					// is invalid, the visibility checks are skipped.
					if (lookupJ == null) {
						// member that cannot be decoded
						isValid = false;

						// report non existing members
						writeOrchestrator.reportNonDecodableMember(trimPattern[j], LocationUtil.copyPath(current, hierIndex));
					} else	if (isValid && nonVisualSubHierarchies[j] != null) {
						// check for hidden members.
						isValid = nonVisualSubHierarchies[j].isGranted(lookupJ);
					}
				}

				// Invalid rows are not written. They still become the previous location, so the
				// next row's prefix comparison works on them.
				if (isValid) {
					writer.writeTrimmed(trimmed, value);
				}
				lastLocation = current;
				lastTrimmed = trimmed;
			}

			writer.flush();
			// The callback is detached before the writer goes back to the pool. A later task
			// reusing the writer therefore cannot write into this task's result.
			writer.setWriteCallback(null); // detach from partial result
			writeOrchestrator.releaseWriter(writer);
			writeOrchestrator.releaseLocationList(locations);
			if (values != null) {
				writeOrchestrator.releaseValueList(values);
			}
			// Offered only after the writer is flushed and released, so the result includes every
			// write of this batch.
			writeOrchestrator.offerIntermediatePartialResult(res); // offer for consolidation in the write orchestrator

		}

		/**
		 * @param location
		 * @param hierIndex
		 * @param from
		 * @return the lookuped member
		 */
		protected IMdxPivotMember lookup(final ILocation location, final int hierIndex, final IMdxPivotMember from) {
			// A null starting member means the walk starts at depth 0. There the decoder is given
			// the cube ordinal, the location index plus 1.
			final int pos = from == null ? 0 : from.getDepth();
			IMdxPivotMember tmp = from;
			
			for (int i = pos; i < location.getLevelDepth(hierIndex); i++) {
				final Object coordinate = location.getCoordinate(hierIndex, i);
				if (tmp == null) {
					tmp = decoder.lookupPivotMember(hierIndex + 1, (coordinate));
				} else {
					tmp = decoder.lookupPivotMember(tmp, coordinate);
				}
			}
			return tmp;
		}
	}

	/**
	 * true if all fixed members of the tuple are fully granted
	 * 
	 * @param subCube nvSubCube
	 * @param tuple tuple
	 * @return true if {@link NonVisualSubCube#isGranted(IMdxMember)} for all fixed members of the tuple
	 */
	protected static boolean areFixedMembersGranted(NonVisualSubCube subCube, ITuple tuple) {
		// A null non visual subcube restricts nothing. Range and calculated members are never
		// checked, only fixed members are.
		if (subCube == null) {
			return true;
		}

		for (int i = 0; i < tuple.getHierarchyCount(); i++) {
			final IMdxMember m = tuple.getMember(i);
			if (!m.isRange() && !m.isCalculated() && !subCube.isGranted(m)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Compute a formula (with aggregation) or it's constituent aggregates. The formula may be normal formula or a top
	 * solve order aggregate.
	 * 
	 * When the formula is a top solve order aggregate, this methods can be used to compute an aggregate member. If the
	 * returned value is lower than the result of a normal direct post-processor evaluation, then, this value being
	 * lower to the formula result, we should consider this as a possible partial result. When the returned value is
	 * greater, we may conclude that this returned value is not a constituent of the formula aggregate result because
	 * direct evaluation of a formula (normal post-processor) is cheaper.
	 * 
	 * 
	 * @param tuple The tuple on which to compute the formula
	 * @param expression the function expression to compute if different from null
	 * @return the partial result
	 */
	protected P computeFormula(ITuple tuple, final IExpression expression) {
		final IEvaluationContext evalContext = (IEvaluationContext) evaluator.getContext();

		final IExpression expressionToEvaluate;
		final IMdxMember memberOverride;
		final boolean useExpressionWriter;
		final boolean aggressiveEval;
		// Expression mode evaluates the given expression and writes it with an expression writer.
		// Tuple mode evaluates the top solve order formula of the tuple.
		if (expression != null) {
			// it's a non aggregate formula member that requires to be finished
			// the formula to overcome parsing problems (ie. CROSSJOIN) or security eventual restrictions
			// or simply a chunk on a remote execution of a topSolveOrderExec.
			expressionToEvaluate = expression;
			memberOverride = null;
			useExpressionWriter = true;
			aggressiveEval = aggressiveFormulaEvaluation;
		} else {
			// directly use the tuple
			// find the top-solve order formula
			final IPair<IMdxFormulaMember, IExpression> formulaExpPair = ExecUtils.getTopSolveOrder(tuple);
			final IMdxFormulaMember topSolveOrderFormula = formulaExpPair.getLeft();
			if (topSolveOrderFormula == null) {
				// A tuple without a top solve order formula cannot be computed here.
				throw new IllegalStateException(tuple.toString());
			}
			// used by the writer and to override the context if it's an aggregate
			memberOverride = evalContext.getDefaultContext().getMember(topSolveOrderFormula.getHierarchy().getOrdinal());
			// we cannot use the function directly
			// because it may be depending on the
			// calculated member or other formulas in the context that
			// would be ignored
			expressionToEvaluate = formulaExpPair.getRight();
			useExpressionWriter = false;
			aggressiveEval = topSolveOrderFormula.getAggressiveEvaluation();
		}

		// The tuple becomes the context for the whole computation. It is popped in finally.
		evalContext.push(tuple);
		try {

			final java.util.List<IMdxMember> rangeParts = new ArrayList<IMdxMember>();
			final TIntSet rangeOrdinals = new TIntHashSet();
			// extract ranges
			for (int i = 0; i < tuple.getHierarchyCount(); i++) {
				final IMdxMember dl = tuple.getMember(i);
				if (dl.isRange()) {
					rangeParts.add(dl);
					rangeOrdinals.add(dl.getHierarchy().getOrdinal());
				}
			}

			final IMdxMember memberOverriden;
			if (memberOverride != null) {
				// The replaced member is kept and put back before the value is written. The
				// written tuple therefore keeps the original member of that hierarchy.
				memberOverriden = evalContext.setMember(memberOverride);
			} else {
				memberOverriden = null;
			}

			if (rangeParts.isEmpty()) {
				// nothing to expand, just solve the expression
				final Object val = evaluateValue(expressionToEvaluate);

				// A null value writes nothing and returns null. An MDX error comes back from
				// evaluateValue as a value and is written like any other value.
				if (val != null) {

					if (null != memberOverriden) {
						evalContext.setMember(memberOverriden);
					}

					final IMdxMember measMember = evalContext.getTuple().getMember(0);
					final IResultWriter frw;
					if (useExpressionWriter) {
						frw = result.createWriter(measMember, expressionToEvaluate);
					} else {
						frw = result.createWriter(measMember);
					}
					final V partial = getIntermediateResultHandler().createIntermediateResult(frw.getValueIndex());
					if (null != partial) {
						frw.setWriteCallback(partial);
					}

					frw.write(evalContext.getTuple(), val);

					// flush the value into the result caches
					frw.flush();

					return getIntermediateResultHandler().mergeIntermediateToMain(null, partial);
				} else {
					return null;
				}

			} else {

				// A copy of the context is taken, since the context is changed during expansion.
				final ITuple context = evalContext.getTuple().clone();

				LazyTupleCollection tuples = null;
				if (aggressiveEval) {
					/*
					 * keep a record of range members present in the current level of evaluation
					 */
					final TIntArrayList indices = new TIntArrayList();

					/* full context to expand */
					final ITuple tupleToExpand;

					if (contextualAggressiveFormulaEvaluation) {
						if (memberOverride == null) {
							tupleToExpand = context;
							// all the dependencies are already included in the fixed members
							// expand all ranges of the ranges list
							for (final IMdxMember rangePart : rangeParts) {
								final int o = rangePart.getHierarchy().getOrdinal();
								indices.add(o);
							}
						} else {
							// remove memberOverride from the set of member
							final int overridenHierarchy = memberOverride.getHierarchy().getOrdinal();

							final int hierCount = context.getHierarchyCount();
							int k = 0;
							// Exactly one hierarchy, the overridden one, is removed from the
							// context. indices hold positions in this shorter array, not cube
							// ordinals.
							final IMdxMember[] toExpand = new IMdxMember[hierCount - 1];
							for (int i = 0; i < hierCount; i++) {
								final IMdxMember m = context.getMember(i);
								if (m.getHierarchy().getOrdinal() == overridenHierarchy) {
									// ignore
								} else {
									toExpand[k] = m;
									if (rangeOrdinals.contains(m.getHierarchy().getOrdinal())) {
										indices.add(k);
									}
									k++;
								}
							}
							tupleToExpand = new Tuple(toExpand, true);

						}
					} else {
						// Only the range members are expanded, so indices are simply 0 to n - 1 in
						// rangeParts order.
						final int rangePartsSize = rangeParts.size();
						for (int i = 0; i < rangePartsSize; i++) {
							indices.add(i);
						}
						tupleToExpand = new Tuple(rangeParts.toArray(new IMdxMember[rangePartsSize]), true);
					}

					/* now expand ranges or the complete context */
					final ExpandSet s = (ExpandSet) result.getExpander(false).expand(
							tupleToExpand,
							false);
					tuples = new LazyTupleCollection.RandomAccessSetLazyTupleCollection((IRandomAccessSet) s.getSolved(), indices.toArray());

				} else {
					final IMdxMember[][] expand = staticExpandMemoizer.expandAll(rangeParts.toArray(new IMdxMember[rangeParts.size()]));
					tuples = new LazyTupleCollection.CrossJoinLazyTupleCollection(Members.createDimensionality(rangeParts), expand);
				}

				// An expansion with no tuples writes nothing and returns null.
				if (tuples.size() == 0) {
					return null;
				}

				// a pool of the writer is required
				final ConcurrentLinkedQueue<IResultWriter> writerPool = new ConcurrentLinkedQueue<IResultWriter>();

				// create a formula executor with a factory and a destructor
				final FormulaExecutor fExecutor = new FormulaExecutor(context, expressionToEvaluate, memberOverriden, useExpressionWriter, tuples, writerPool);
				new LongContextualCancellableRecursiveBoundedAction(
						evalContext.getPivotContext(),
						new EvaluateFormulaStepTask(fExecutor, tuples.size())).invoke();

				// The writers left in the pool are already flushed by finishStep.
				writerPool.clear(); // drop the remaining writers

				return fExecutor.getPartialResult();
			}
		} finally {
			// Always RESTORE the current context
			evalContext.pop();
		}
	}

	/**
	 * @param exp expression to be evaluated
	 * @return value, or the {@link MdxException} raised by the evaluation
	 */
	protected Object evaluateValue(final IExpression exp) {
		try {
			// Scalar expressions are visited directly. Others go through the evaluator.
			if (Type.isScalar(exp.getType())) {
				return exp.accept(evaluator.getVisitor());
			} else {
				return evaluator.evaluateValue(exp);
			}
		} catch (final MdxException e) {
			// The exception is returned as the value rather than thrown, so one failing cell does
			// not stop the formula.
			return e;
		}
	}

	/**
	 * Ease the use of several thread when computing the formula
	 */
	protected class FormulaExecutor {

		/** The context in which the formula is evaluated */
		protected final ITuple context;
		
		/** The formula or its expression */
		protected final IExpression expressionToEvaluate;
		
		/** A member override created to avoid fixing calculated members */
		protected final IMdxMember memberOverriden;
		
		/** Whether the writers are created for the evaluated expression rather than for the measure only */
		protected final boolean useExpressionWriter;
		
		/** A pool of writer */
		protected final ConcurrentLinkedQueue<IResultWriter> writerPool;
		
		/** The tuples generated by the expansion of the context */
		protected final LazyTupleCollection tuples;
		
		/** The result produced by the formula */
		protected final AtomicReference<P> partialResult = new AtomicReference<P>();

		/**
		 * Creates an executor for one formula
		 * 
		 * @param context
		 * @param expressionToEvaluate
		 * @param memberOverriden
		 * @param useExpressionWriter
		 * @param tuples
		 * @param writerPool
		 * 
		 */
		public FormulaExecutor(final ITuple context, final IExpression expressionToEvaluate, final IMdxMember memberOverriden, final boolean useExpressionWriter, final LazyTupleCollection tuples,
				final ConcurrentLinkedQueue<IResultWriter> writerPool) {
			this.context = context;
			this.expressionToEvaluate = expressionToEvaluate;
			this.memberOverriden = memberOverriden;
			this.useExpressionWriter = useExpressionWriter;
			this.writerPool = writerPool;
			this.tuples = tuples;
		}

		/**
		 * @param ordinal the ordinal value
		 * @return the starting cursor at a given ordinal
		 * @see LazyTupleCollection#getCursor(long)
		 */
		public Cursor buildCursor(final long ordinal) {
			return tuples.getCursor(ordinal);
		}

		/**
		 * Start to consume a chunk
		 * 
		 * @param startContext
		 * @return the writer to use
		 */
		public IResultWriter startStep(final IContextBase.IContextState startContext) {
			// must be before to avoid unwanted member override
			((IEvaluationContext) evaluator.getContext()).push(startContext);
			((IEvaluationContext) evaluator.getContext()).setMembersQuick(context);
			final IResultWriter writer = writerPool.poll();
			final IResultWriter frw;

			final IMdxMember measMember;
			// A measure override replaces the measure read from the context.
			if (memberOverriden != null && Members.isMeasure(memberOverriden)) {
				measMember = memberOverriden;
			} else {
				measMember = ((IEvaluationContext) evaluator.getContext()).getTuple().getMember(0);
			}

			if (writer == null) {
				if (useExpressionWriter) {
					frw = result.createWriter(measMember, expressionToEvaluate);
				} else {
					frw = result.createWriter(measMember);
				}
				// Hierarchies covered by the expansion become free slots in the pattern. The
				// overridden member is fixed again. Pooled writers come from this executor, so
				// they already carry this pattern.
				final IMdxMember[] writePattern = context.arrayCopy();
				for (int i = 0; i < tuples.getHierarchyCount(); i++) {
					writePattern[tuples.getHierarchy(i).getOrdinal()] = null;
				}

				if (memberOverriden != null) {
					writePattern[memberOverriden.getHierarchy().getOrdinal()] = memberOverriden;
				}

				frw.setPattern(writePattern);

			} else {
				frw = writer;
			}

			return frw;

		}

		/**
		 * Solve the formula on the tuple pointed by the cursor and write its value
		 * 
		 * @param c
		 * @param frw
		 */
		public void execute(final Cursor c, final IResultWriter frw) {
			// Each step sets the cursor's members over the same pushed context before evaluating.
			for (int r = 0; r < tuples.getHierarchyCount(); r++) {
				((IEvaluationContext) evaluator.getContext()).setMember(c.getMember(r));
			}

			final Object val = evaluateValue(expressionToEvaluate);

			if (val != null) {
				frw.write(((IEvaluationContext) evaluator.getContext()).getTuple(), val);
			} else {
				// skip unsolvable members
			}
		}

		/**
		 * Finish a non-void step
		 * 
		 * @param writer
		 * @param res val intermediate result
		 */
		public void finishStep(IResultWriter writer, final V res) {
			writer.flush();
			writer.setWriteCallback(null); // detach from partial result
			writerPool.offer(writer);
			// Clears only the local parameter. The pooled writer may already be in use by another
			// step.
			writer = null; // insure no more use
			((IEvaluationContext) evaluator.getContext()).pop();

			// accumulate the aggregation into the partial result
			P tmp;
			P newPR;
			// Same retry loop as the write orchestrator. mergeIntermediateToMain may be called
			// again with the same arguments when another step wins the compare-and-set.
			do {
				tmp = partialResult.get();
				newPR = getIntermediateResultHandler().mergeIntermediateToMain(tmp, res);
			} while (!partialResult.compareAndSet(tmp, newPR));
		}

		/**
		 * Get the partial result
		 * 
		 * @return val intermediate result
		 */
		public P getPartialResult() {
			return partialResult.get();
		}
	}

	/**
	 * Execute sequential step of calculated member's formula equation solving. Each step takes a writer from the pool
	 * or creates it.
	 */
	protected class EvaluateFormulaStepTask extends LongBoundedAction {

		/**
		 * Task arg: max cluster size
		 */
		protected static final int THRESHOLD = 128;

		/**
		 * The formula executor that take care of setting things up
		 */
		protected final transient FormulaExecutor formulaExecutor;

		/**
		 * The start context ready to be progressively evaluated before any step starts;
		 */
		protected final transient IContextBase.IContextState startContext;

		/**
		 * @param formulaExecutor the associated factory
		 * @param size the number of steps
		 */
		public EvaluateFormulaStepTask(final FormulaExecutor formulaExecutor, final long size) {
			super(size, THRESHOLD);
			this.formulaExecutor = formulaExecutor;
			// The snapshot is taken once, in the constructing thread. Every step, forked or not,
			// then starts from the same context.
			this.startContext = ((IEvaluationContext) evaluator.getContext()).snapshot();
		}

		@Override
		protected void execute(final long from, final long to) throws Exception {
			final IResultWriter writer = formulaExecutor.startStep(this.startContext);
			final V intermResult = getIntermediateResultHandler().createIntermediateResult(writer.getValueIndex());
			if (null != intermResult) {
				writer.setWriteCallback(intermResult);
			}

			final Cursor c = formulaExecutor.buildCursor(from);
			try {
				for (long i = from; i < to; i++) {
					// check the interruption every 16 tuples
					if ((i & 0xF) == 0) {
						CancellationUtils.checkCurrentInterruption();
					}
					c.next();
					formulaExecutor.execute(c, writer);
				}
			} finally {
				// finishStep runs even when the step is cancelled. It pops the context pushed by
				// startStep and returns the writer to the pool.
				formulaExecutor.finishStep(writer, intermResult);
			}
		}
	}

	/**
	 * Member overrides, aggregated hierarchies and epoch override to apply when evaluating an aggregate.
	 */
	protected static class AggregatePartialOverrides {
		/**
		 * Set of member tuples that override the context of the pivot query when evaluating the aggregate over the
		 * subcube
		 */
		protected final ArrayList<IMdxMember[]> overrides;

		/**
		 * Current aggregated hierarchy. Used to only generate locations with specific aggregates
		 */
		protected final TIntSet aggregateOrdinals = new TIntHashSet();

		/**
		 * To check if another partial override is impacted (and as such needs to be recomputed)
		 */
		protected final TIntSet expressedHierarchies = new TIntHashSet();

		/**
		 * Current epoch member
		 */
		protected IMdxMember epochMember;

		/**
		 * Constructor.
		 * 
		 * @param aggregateOrdinal the aggregated and expressed hierarchy ordinal
		 */
		public AggregatePartialOverrides(final int aggregateOrdinal) {
			this(aggregateOrdinal, null);
		}

		/**
		 * Constructor with no overrides.
		 * 
		 * @param aggregateOrdinal the aggregated and expressed hierarchy ordinal
		 * @param epochMember the epoch member override (if any)
		 */
		public AggregatePartialOverrides(final int aggregateOrdinal, IMdxMember epochMember) {
			this(new ArrayList<IMdxMember[]>(0), epochMember, aggregateOrdinal);
		}

		/**
		 * Constructor for overriden values.
		 * 
		 * @param overrides the set of constant override values for the aggregated data.
		 * @param aggregateOrdinal the aggregated and expressed hierarchy ordinal
		 * @param epochMember the epoch member override (if any)
		 */
		public AggregatePartialOverrides(final ArrayList<IMdxMember[]> overrides, final IMdxMember epochMember, final int aggregateOrdinal) {
			this.overrides = overrides;
			if (!overrides.isEmpty()) {
				// Hierarchies are read from the first override only. All override arrays must
				// cover the same hierarchies in the same order.
				for (final IMdxMember dl : overrides.get(0)) {
					final IMdxHierarchy h = dl.getHierarchy();
					// Epoch members must not appear among the overrides. The epoch is carried
					// separately.
					assert h.getCube().getEpochHierarchyOrdinal() != h.getOrdinal() : dl.toString();
					expressedHierarchies.add(h.getOrdinal());
				}
			}
			this.epochMember = epochMember;
			if (null != epochMember) {
				assert !(epochMember.isRange() || epochMember.isCalculated()) : epochMember.toString();
				expressedHierarchies.add(epochMember.getHierarchy().getOrdinal());
			}
			this.aggregateOrdinals.add(aggregateOrdinal);
		}

		/**
		 * @return the expressed hierarchies
		 */
		public TIntSet getExpressedHierarchies() {
			return this.expressedHierarchies;
		}

		/**
		 * @return byref
		 */
		public ArrayList<IMdxMember[]> getOverrides() {
			return overrides;
		}

		/**
		 * @return epoch override;
		 */
		public IMdxMember getEpochOverride() {
			return epochMember;
		}

		/**
		 * @return the aggregate ordinals
		 */
		public TIntSet getAggregateOrdinals() {
			return aggregateOrdinals;
		}

		/**
		 * Joins another partial override into this one: the overrides are combined as a cross product.
		 * 
		 * @param with Other override
		 */
		public void join(final AggregatePartialOverrides with) {
			if (with == null) {
				return;
			}
			join(with.getAggregateOrdinals(), with.getEpochOverride());

			// When the other entry expresses no hierarchy, only its ordinals and epoch are merged.
			if (with.expressedHierarchies.isEmpty()) {
				return;
			}

			expressedHierarchies.addAll(with.expressedHierarchies);

			// Cross product. For example, overrides [a1], [a2] joined with [b1], [b2], [b3] first
			// become [a1,b1], [a2,b1]. Each further right-hand tuple then adds clones with their
			// tail replaced, for 6 arrays in all.
			final int initialSize = overrides.size();

			if (initialSize > 0) {

				for (int i = 0; i < with.overrides.size(); i++) {
					final IMdxMember[] right = with.overrides.get(i);
					if (i == 0) {
						// fill up what is already there
						for (int j = 0; j < initialSize; j++) {
							final IMdxMember[] left = overrides.get(j);
							final IMdxMember[] newOverride = Arrays.copyOf(left, left.length + right.length);
							System.arraycopy(right, 0, newOverride, left.length, right.length);
							overrides.set(j, newOverride);
						}
					} else {
						// copy left
						for (int j = 0; j < initialSize; j++) {
							final IMdxMember[] template = overrides.get(j).clone();
							// The clones come from already extended arrays, so only their trailing
							// right-hand part is overwritten.
							System.arraycopy(right, 0, template, template.length - right.length, right.length);
							overrides.add(template);
						}
					}
				}
			} else {
				// simply append
				overrides.addAll(with.overrides);
			}
		}

		/**
		 * Override an aggregate using only in one-to-one relation to the hierarchy.
		 * 
		 * @param with Override to add to the set of existing overrides.
		 */
		public void join(final IMdxMember[] with) {
			if (with == null || with.length == 0) {
				return;
			}

			for (int i = 0; i < with.length; i++) {
				this.expressedHierarchies.add(with[i].getHierarchy().getOrdinal());
			}

			final int size = overrides.size();

			if (size > 0) {

				// Appends the given members to every existing override. For example, [a1], [a2]
				// joined with [c] become [a1,c], [a2,c]. With no overrides yet, the array becomes
				// the only one.
				for (int j = 0; j < size; j++) {
					final IMdxMember[] left = overrides.get(j);
					final IMdxMember[] newOverride = Arrays.copyOf(left, left.length + with.length);
					System.arraycopy(with, 0, newOverride, left.length, with.length);
					overrides.set(j, newOverride);
				}
			} else {
				overrides.add(with);
			}
		}

		/**
		 * @param aggregateOrdinals Ordinals of the aggregated hierarchies.
		 * @param epochMember the override of epoch (if any)
		 */
		public void join(final TIntSet aggregateOrdinals, final IMdxMember epochMember) {
			assert null != aggregateOrdinals : "aggregateOrdinals";
			assert !aggregateOrdinals.isEmpty() : "empty aggregateOrdinals";
			this.aggregateOrdinals.addAll(aggregateOrdinals);
			if (null != epochMember) {
				// Two different epoch overrides cannot be combined.
				if (null != this.epochMember && !this.epochMember.equals(epochMember)) {
					throw new IllegalStateException(epochMember.toString());
				} else {
					this.epochMember = epochMember;
				}
			}
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append("AggregatePartialOverrides [");
			if (null != epochMember) {
				sb.append(epochMember).append(", ");
			}
			sb.append('{');
			for (int i = 0, size = overrides.size(); i < size; i++) {
				if (0 != i) {
					sb.append(", ");
				}
				sb.append(Arrays.toString(overrides.get(i)));
			}
			sb.append("}]");
			return sb.toString();
		}
	}

	/**
	 * The subcube and the ascendants of the members on which an aggregate is evaluated.
	 */
	protected static class AggregateSubCubeContext {

		/**
		 * The subcube
		 */
		protected ISubCubeProperties subCube;

		/**
		 * The lowest common ascendants, per hierarchy ordinal
		 */
		protected Map<Integer, IMdxMember> ascendants;

		/**
		 * Constructor
		 * 
		 * @param subCubeProperties
		 * @param ascendants
		 */
		public AggregateSubCubeContext(final ISubCubeProperties subCubeProperties, final Map<Integer, IMdxMember> ascendants) {
			this.subCube = subCubeProperties;
			this.ascendants = ascendants;
		}

		/**
		 * @return ascendants
		 */
		public Map<Integer, IMdxMember> getAscendants() {
			return ascendants;
		}

		/**
		 * @return subCube
		 */
		public ISubCubeProperties getSubCube() {
			return subCube;
		}

		/**
		 * Intersects the subcube with the given one and merges the ascendants.
		 * 
		 * @param with disjoionted subcube context
		 */
		public void intersectDisjoinedHierarchies(final AggregateSubCubeContext with) {
			// Changes this context in place. Ascendants of the other context replace entries with
			// the same ordinal, which is why the hierarchies are expected to be disjoint.
			this.subCube = this.subCube.intersect(with.subCube);
			this.ascendants.putAll(with.ascendants);
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append('{');
			sb.append("ascendants={");
			for (final Entry<Integer, IMdxMember> ascendant : this.ascendants.entrySet()) {
				sb.append(ascendant.getKey()).append(" -> ").append(ascendant.getValue()).append(", ");
			}
			sb.append("},\n");
			sb.append("subCube=").append(this.subCube);
			sb.append('}');
			return sb.toString();
		}
	}

	/**
	 * A subcube context associated with the partial overrides to evaluate under it.
	 */
	protected static class AggregateEntry {
		/**
		 * The subcube property
		 */
		protected final AggregateSubCubeContext subCubeContext;

		/**
		 * The tuples to these subcube sets per aggregate hierarchy ordinal
		 */
		protected final AggregatePartialOverrides partialOverrides;

		/**
		 * Constructor.
		 * 
		 * @param subCubeContext the subcube property
		 * @param partialOverrides partial overrides
		 */
		public AggregateEntry(final AggregateSubCubeContext subCubeContext, final AggregatePartialOverrides partialOverrides) {
			this.subCubeContext = subCubeContext;
			this.partialOverrides = partialOverrides;
		}

		/**
		 * @return the subCubePropertie
		 */
		public AggregateSubCubeContext getSubCubeContext() {
			return subCubeContext;
		}

		/**
		 * @return partialOverrides
		 */
		public AggregatePartialOverrides getPartialOverrides() {
			return partialOverrides;
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append('{');
			sb.append("subCubeContext=").append(this.subCubeContext).append(",\n");
			sb.append("partialOverrides=").append(this.partialOverrides);
			sb.append('}');
			return sb.toString();
		}
	}

	/**
	 * ComputeFormulaTask asynchronously with regards to VTgroups task.
	 */
	protected class ComputeFormulaTask extends VTGroupTask {

		/**
		 * Expression.
		 */
		protected final IExpression exp;

		/**
		 * @param exp
		 * @param vtGroups
		 */
		public ComputeFormulaTask(final IExpression exp, final Map<ISubCubeProperties, Set<ITuple>> vtGroups) {
			super(vtGroups.entrySet().toArray(new Entry[0]));
			this.exp = exp;
		}

		@Override
		protected P doVTCompute(final Set<ITuple> tuples) {
			P result = null;
			for (final ITuple t : tuples) {
				final P tmp = computeFormula(t, exp);
				result = merge(result, tmp);
			}
			return result;
		}
	}

	/**
	 * 
	 * Compute tuples
	 *
	 */
	protected class ComputeAggregateTask extends VTGroupTask {

		/**
		 * aggregate key
		 */
		protected final AggregateKey key;

		/**
		 * Version restriction.
		 */
		protected final IMdxVersionRestriction versionRestriction;

		/**
		 * @param key
		 * @param versionRestriction
		 * @param vtGroups
		 */
		public ComputeAggregateTask(final AggregateKey key, final IMdxVersionRestriction versionRestriction, final Map<ISubCubeProperties, Set<ITuple>> vtGroups) {
			super(vtGroups.entrySet().toArray(new Entry[0]));
			this.key = key;
			this.versionRestriction = versionRestriction;
		}

		@Override
		protected P doVTCompute(final Set<ITuple> tuples) {
			return computeAggregates(key, versionRestriction, tuples);
		}
	}

	/**
	 * Handle grouped subcubes.
	 */
	protected abstract class VTGroupTask extends BoundedTask<P> {

		/**
		 * The tuples grouped by subcube
		 */
		protected final Entry<ISubCubeProperties, Set<ITuple>>[] vtGroups;

		/**
		 * @param vtGroups
		 */
		public VTGroupTask(final Entry<ISubCubeProperties, Set<ITuple>>[] vtGroups) {
			this.vtGroups = vtGroups;
		}

		/**
		 * Method to implement.
		 * 
		 * @param tuples
		 * @return P result
		 */
		protected abstract P doVTCompute(final Set<ITuple> tuples);

		@Override
		public P execute(final int from, final int to) throws Exception {
			// An empty range yields null, which callers read as "no result".
			if (to == from) {
				return null;
			}
			final Entry<ISubCubeProperties, Set<ITuple>> vtEntry = vtGroups[from];
			// The pushed context keeps the subcube set below. endTask pops it, so the previous
			// subcube returns after the group.
			beforeTask();
			try {
				// Get current Context
				final IActivePivotContext pivotContext = ((IEvaluationContext) evaluator.getContext()).getPivotContext();

				// combine the subcube property to the one currently in context because of permission
				final ISubCubeProperties oldSC = pivotContext.get(ISubCubeProperties.class);
				// The group's subcube is intersected with the context's subcube, so existing
				// permissions always still apply.
				final ISubCubeProperties newSC = oldSC == null ? vtEntry.getKey() : oldSC.intersect(vtEntry.getKey());

				pivotContext.set(ISubCubeProperties.class, newSC);

				// set restriction on the new sub cube and execute task
				return doVTCompute(vtEntry.getValue());
			} finally {
				endTask();
			}
		}

		@Override
		public int getSize() {
			return vtGroups.length;
		}

		@Override
		public int getThreshold() {
			return 1;
		}

		@Override
		public P merge(final P left, final P right) {
			return getIntermediateResultHandler().mergeMain(left, right);
		}
	}

	/**
	 * Evaluates the tuples against the pivot for each aggregate entry.
	 */
	protected class AggregateEntriesEval extends BoundedTask<P> {

		/**
		 * The aggregate key.
		 */
		protected final AggregateKey key;

		/**
		 * Version restriction.
		 */
		protected final IMdxVersionRestriction versionRestriction;

		/**
		 * Tuple to compute
		 */
		protected final Set<ITuple> tuples;

		/**
		 * Context maintainer.
		 */
		protected final ContextMaintainer ctxMaintainer;

		/**
		 * Aggregate entries to evaluate with the key.
		 */
		protected final AggregateEntry[] entries;

		/**
		 * Constructor
		 * 
		 * @param key the aggregate key
		 * @param versionRestriction the version restriction
		 * @param tuples the tuples to compute
		 * @param entries the aggregate entry, listing constants and subcube
		 */
		public AggregateEntriesEval(
				final AggregateKey key,
				final IMdxVersionRestriction versionRestriction,
				final Set<ITuple> tuples,
				final AggregateEntry[] entries) {
			this.entries = entries;
			this.versionRestriction = versionRestriction;
			this.key = key;
			this.tuples = tuples;
			// This task has its own maintainer around the evaluator's context. Each entry runs
			// between its own push and pop.
			this.ctxMaintainer = new ContextMaintainer((IExecutionContext) evaluator.getContext());
		}

		@Override
		public P execute(final int from, final int to) throws Exception {
			if (to == from) {
				return null;
			}
			final AggregateEntry entry = entries[from];
			ctxMaintainer.push();
			try {
				return pivotEval(key, versionRestriction, tuples, entry);
			} finally {
				ctxMaintainer.pop();
			}
		}

		@Override
		public int getSize() {
			return entries.length;
		}

		@Override
		public int getThreshold() {
			return 1;
		}

		@Override
		public P merge(final P left, final P right) {
			return getIntermediateResultHandler().mergeMain(left, right);
		}
	}

	/**
	 * Handle partial aggregates results.
	 */
	protected interface IIntermediateResultHandler<W extends IWriteCallback,M> {

		M createMainResult();

		W createIntermediateResult(final int valueIndex);

		W mergeIntermediate(W left, W right);

		M mergeIntermediateToMain(M main, W intermediate);

		M mergeMain(M left, M right);

	}
}
