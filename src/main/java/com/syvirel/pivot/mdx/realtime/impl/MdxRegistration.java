package com.syvirel.pivot.mdx.realtime.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IHeadInfo;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.util.impl.CompletionSync;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.IFutureQueryResult;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IBranch;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.impl.Branch;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.query.IContinuousQueryUpdateWithBranches;
import com.syvirel.biz.pivot.query.IGetAggregatesQuery;
import com.syvirel.biz.pivot.query.aggregates.IGetAggregatesContinuousQuery;
import com.syvirel.biz.pivot.query.aggregates.IMultiGetAggregatesNotificationContinuousQuery;
import com.syvirel.biz.pivot.query.impl.MultiGetAggregatesNotificationQuery;
import com.syvirel.biz.pivot.query.registration.impl.ANonBlockingRegistration;
import com.syvirel.biz.pivot.query.registration.impl.NonBlockingRegistrationUtil;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.query.IContinuousQuery;
import com.syvirel.fwk.query.IContinuousQueryUpdate;
import com.syvirel.fwk.query.IContinuouslyQueryable;
import com.syvirel.fwk.query.QueryException;
import com.syvirel.fwk.types.IExtendedPlugin;
import com.syvirel.fwk.types.IFactoryValue;
import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IMdxAddon;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.MdxRuntimeException;
import com.syvirel.pivot.mdx.impl.ExpressionEvaluator;
import com.syvirel.pivot.mdx.meta.IRTMdxCube;
import com.syvirel.pivot.mdx.parser.impl.MdxParsingUtils;
import com.syvirel.pivot.mdx.plan.impl.CellPlanPivotDependency;
import com.syvirel.pivot.mdx.plan.impl.CellPlanResult;
import com.syvirel.pivot.mdx.plan.impl.ContextMaintainer;
import com.syvirel.pivot.mdx.plan.impl.PassManager;
import com.syvirel.pivot.mdx.realtime.IMdxRegistrationDecorator;
import com.syvirel.pivot.mdx.result.impl.MdxCellSet;
import com.syvirel.pivot.mdx.statement.ISelectStatement;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.procedure.TIntProcedure;
import gnu.trove.procedure.TObjectIntProcedure;
import gnu.trove.procedure.TObjectProcedure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

/**
 * A specific {@link ANonBlockingRegistration} for MDX Queries.
 *
 */
public class MdxRegistration extends ANonBlockingRegistration {

	/** Activepivot-mdx logger */
	protected static final Logger logger = Logger.getLogger("syvirel.activepivot.mdx", "activepivot-mdx");

	/**
	 * Property name for the maximized number of registration attemps casued by cube additions.
	 */
	public static final String ATTEMPT_LIMIT_PROPERTY = "qfs.streaming.MDX.attemptLimit";

	/**
	 * Default limit for of total of registration attemps.
	 */
	public static final int DEFAULT_ATTEMPT_LIMIT = 10;

	/**
	 * Factory for query ids.
	 */
	protected static final AtomicLong queryIdTracker = new AtomicLong();


	/**
	 * Factory for multi query ids.
	 */
	protected static final AtomicLong multiQueryIdTracker = new AtomicLong();

	/** The mdx registered by the client */
	protected final String mdx;

	/** The catalog containing the pivot on which the MDX query is continuously evaluated */
	protected final ICatalog catalog;


	/**
	 * The {@link RealTimeSelectExecutor} factory used to repeat the view
	 * evaluation
	 */
	protected SelectExecutorFactory executorFactory;

	/** User defined {@link IRTCallback} */
	protected final IRTCallback callback;

	/** Registration current Lifecycle phase. */
	protected volatile AtomicReference<RegistrationState> state;

	/** Holds the continuous queries related to the history of the subscription */
	protected volatile ContinuousQueriesHolder holder;

	/** Future associated with the message process */
	protected volatile Future<?> currentQueryFuture;

	/** Number of attemps to execute the query before the pivot actual start */
	protected final int numSyncAttempts;
	/** Number of attemps to register the query after the pivot actual start */
	protected final int numAsyncAttempts;

	/**
	 * Constructor using all default parameters.
	 *
	 * @param catalog The catalog containing the pivot on which one the MDX query is continuously evaluated
	 * @param mdx The mdx registered by the client
	 * @param callback User defined callback
	 */
	public MdxRegistration(ICatalog catalog, String mdx, IRTCallback callback) {
		// One synchronous attempt plus the property-derived asynchronous count.
		this(catalog, mdx, callback, 1, getDefaultAsyncLimit());
	}

	/**
	 * Infer the number of attempts based on the configuration set by the
	 * application user.
	 *
	 * @return The number of attempts.
	 */
	protected static int getDefaultAsyncLimit() {
		// The property is read on each call; a non-numeric value makes parseInt throw
		// NumberFormatException out of the constructor.
		String limitStr = System.getProperty(ATTEMPT_LIMIT_PROPERTY,
				Integer.toString(DEFAULT_ATTEMPT_LIMIT));

		int numAsyncAttempts = Integer.parseInt(limitStr);

		// Zero is kept at zero rather than becoming -1 async attempts.
		if (numAsyncAttempts == 0) {
			return 0;
		}

		// One attempt is taken by the default constructor as the synchronous one, so the rest are
		// asynchronous; for example "10" gives 9 async attempts, 1 + 9 = 10 in all.
		return numAsyncAttempts - 1;
	}


	/**
	 *
	 * Constructor
	 * @param catalog The catalog containing the pivot on which the MDX query is continuously evaluated
	 * @param mdx The mdx registered by the client
	 * @param callback User defined callback
	 * @param numSyncAttempts number of attemps to execute the query before the pivot actual start
	 * @param numAsyncAttempts number of attemps to register the query after the pivot actual start
	 */
	public MdxRegistration(ICatalog catalog, String mdx, IRTCallback callback,
			int numSyncAttempts, int numAsyncAttempts) {
		this.catalog = catalog;
		this.mdx = mdx;
		this.callback = callback;
		this.numSyncAttempts = numSyncAttempts;
		this.numAsyncAttempts = numAsyncAttempts;
	}

	/**
	 * @return the mdx
	 */
	public String getMdx() {
		return mdx;
	}

	/**
	 * {@inheritDoc}
	 */
	public void start() {
		if (cancelled.get()) {
			throw new IllegalStateException("start() cannot be called after cancel()");
		}
		restart();
	}

	/**
	 * Restart the execution.
	 */
	protected void restart() {
		if (cancelled.get()) {
			return;
		}

		// Local copy of the volatile field so the switch and the set act on the same reference
		// even if doInit swaps it meanwhile.
		AtomicReference<RegistrationState> s = state;

		if (null != s) {
			// A null state means doInit never ran, so a first start sends no atRestart.
			switch (s.get()) {
			// Statements we can restart here
			case INITIALIZING:
			case REGISTERED:
				callback.atRestart();
				break;
			// During replay the restart is only recorded; doCompleteRegistration sees RESTART and
			// returns false instead of completing.
			case REPLAY:
				// Handle restart during replay.
				s.set(RegistrationState.RESTART);
				return;
			default:
				throw new IllegalStateException(
						"Restart can only be called when the registration finished (current state= "
								+ s.get() + ": " + mdx);
			}
		}

		// Declared outside the try so the catch can report the head epoch once it has been read.
		IActivePivotVersion latestPivotVersion = null;
		try {
			// Drops and unregisters any previous holder before registering again.
			reset();
			ISelectStatement selectStatement = MdxParsingUtils.parseSelect(mdx);
			String cubeName = MdxParsingUtils.getCubeName(selectStatement);
			IMultiVersionActivePivot pivot = catalog.getActivePivot(cubeName);
			IContext queryContext = pivot.getContext();

			/*
			 * Update the subscription context to have a dynamic dependency
			 * resolution.
			 */
			IBranch previousB = queryContext.get(IBranch.class);
			// With no branch in the context, all branches are set while the executor is created
			// and registered, so dependencies are resolved on every branch.
			if (null == previousB) {
				queryContext.set(IBranch.class, Branch.allBranches());
			}

			// Create execution factory and latest pivot
			try {
				executorFactory = new SelectExecutorFactory(mdx, pivot);
				latestPivotVersion = pivot.getHead();
				// Register this registration to the pivot (throws a QuartetException if
                // something goes wrong)
                NonBlockingRegistrationUtil.register(pivot, this, numSyncAttempts, numAsyncAttempts);
			} finally {

				/*
				 * Leave the subscription context in a consistent state for the
				 * record.
				 */
				if (null == previousB) {
					// Cleared only when this method set it; a branch the context already had is
					// left untouched.
					queryContext.set(IBranch.class, null);
				}
			}
		} catch (QuartetException | RuntimeException e) {
			// Failures are reported through the callback, not thrown; INITIAL_EPOCH is used when
			// the head was never reached.
			MdxException me = new MdxException(mdx, e);
			if (null == latestPivotVersion) {
				onAsyncException(Epoch.INITIAL_EPOCH, me);
			} else {
				onAsyncException(latestPivotVersion.getEpoch(), me);
			}
		}
	}
	/**
	 * Executes the mdx request and wait for a result.
	 *
	 * @param exec The select executor that will be used to execute the query.
	 * @throws QuartetException If the execution is cancelled or if the query execution
	 *                        fails because of too long running times.
	 */
	protected void doExecute(RealTimeSelectExecutor exec) throws QuartetException {
		// Evaluate the expression to get the initial snapshot
		CompletionSync completionSync = new CompletionSync();
		try {
			// Published so onStop can cancel the running execution.
			currentQueryFuture = completionSync;
			IFutureQueryResult<?> qFuture = exec.executeAsync(completionSync);
			completionSync.tryComplete();
			// Blocks until the result is ready or the queries time limit is hit.
			qFuture.getWithQueriesTimeLimit();
		} finally {
			// Cleared in all cases so onStop never cancels a finished execution.
			currentQueryFuture = null;
		}
	}

	/**
	 * First registration initialization. Evaluate the initial
	 * {@link MdxCellSet} and prepare the dependencies and listeners of the
	 * continuous queries.
	 *
	 * @throws QuartetException If the execution fails
	 */
	protected void doInit(IActivePivotVersion pivotVersion) throws QuartetException {

		// Sets the registration's state to INITIALIZING
		this.state = new AtomicReference<>(RegistrationState.INITIALIZING);
		// A fresh state reference per init; every PivotListener created below captures this same
		// reference.
		try (RealTimeSelectExecutor exec = executorFactory.create()) {
			doExecute(exec);
			ContinuousQueriesHolder newHolder = initDependenciesAndListeners(exec);
			// Swapping the holder also unregisters the one from a previous init.
			updateContinuousQueriesHolder(newHolder);
			onCellSet(exec.getResult());
		} catch (MdxException e) {
			throw new QuartetException(e);
		}
	}

	/**
	 * Update the global holder with the new one. Unregister all the details of
	 * the old holder (if not already done). This method is thread safe.
	 * @param newHolder The new holder
	 * @return The previous {@link ContinuousQueriesHolder}
	 */
	protected synchronized ContinuousQueriesHolder updateContinuousQueriesHolder(ContinuousQueriesHolder newHolder) {
		// Synchronized so two concurrent swaps cannot both unregister the same holder or lose one.
		ContinuousQueriesHolder current = holder;
		holder = newHolder;
		if (current != null) {
			current.unregisterAll();
		}
		return current;
	}

	/**
	 * Scans the {@link RealTimeSelectExecutor} dependencies and creates the
	 * listeners for those dependencies. The subscription to those dependencies
	 * will trigger the update of the referenced {@link MdxCellSet}. If the cube
	 * is empty, new members will trigger a complete restart of the
	 * registration to take into account those new members.
	 *
	 * @param exec The {@link RealTimeSelectExecutor} in charge of executing the query
	 * @return the updated dependencies info (never <code>null</code>)
	 */
	protected ContinuousQueriesHolder initDependenciesAndListeners(final RealTimeSelectExecutor exec) {
		IRTMdxCube cube = exec.getCube();
		ContinuousQueriesHolder listeners = new ContinuousQueriesHolder(exec.mvPivot);
		// An empty cube gives no dependencies, so the only listener restarts the registration when
		// members appear.
		if (!exec.isCubeEmpty()) {
			final PassManager passManager = exec.getPassManager();
			final ExpressionEvaluator evaluator = exec.getExpressionEvaluator();
			listeners.dependencies = passManager.getPivotDependency().getRealTimeDependencies();
			listeners.allDependencies = passManager.getPivotDependency().getDependencies();
			// Dependencies exist but none is real-time: the query is evaluated once and register()
			// skips per-dependency registration because the maps are null.
			if (listeners.dependencies.isEmpty() && !listeners.allDependencies.isEmpty()) {
				// If the query does not support push notifications we still execute it
				listeners.noRealTime = true;
				// To make this visible for validateDependencies()
				listeners.dependencies = null;
				listeners.allDependencies = null;
			} else {
				listeners.getAggListeners = new TIntObjectHashMap<>();
				listeners.dependencies.forEachKey(new TIntProcedure() {
					public boolean execute(int id) {
						// All listeners share the state reference, so STOPPED or RESTART set on it
						// is seen by each.
						PivotListener pl = new PivotListener(id, state);
						listeners.getAggListeners.put(id, pl);
						return true;
					}
				});
				ContextMaintainer cMaintainer = exec.getContextMaintainer();
				MdxContinuousQueryListener mdxContinuousQueryListener = new MdxContinuousQueryListener(this, cube, listeners.getAggListeners.valueCollection(),  cMaintainer, passManager, evaluator);

				// Decorators come from the evaluation context addons; with none, the listener is
				// used directly.
				List<IMdxRegistrationDecorator> decorators = createDecorators(mdxContinuousQueryListener,  listeners.dependencies,mdx , evaluator.getContext());
				if (decorators.isEmpty()) {
					// simplest case : no decorator -> directly use the
					// mdxContinuousQueryListener
					listeners.multiListener = mdxContinuousQueryListener;
				} else {
					listeners.multiListener = new MdxDecoratorMultiplexer(mdxContinuousQueryListener, decorators);
				}
			}
		} else {
			// If cube is empty (most probably after the clearing of the IStores)
			// We need to wait for a postponed query to trigger
			listeners.multiListener = new RestartOnNewMemberListener(this);
		}
		// doValidateDependencies compares this epoch with the head to skip a re-execution when
		// nothing was committed.
		listeners.initEpoch = exec.getCube().getVersion().getEpoch();
		return listeners;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Register the ongoing continuous queries.
	 */
	public void doRegister(IMultiVersionActivePivot pivot, IActivePivotContext context)
			throws QuartetException {

		// A null holder means it was reset or never initialized, so nothing is registered.
		ContinuousQueriesHolder cqHolder = holder;
		if (cqHolder != null) {
			cqHolder.register();
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Perform a new execution in order to check if the listeners are up to
	 * data. If an addition was made, unregister everything and restart from
	 * scratch, regenerating the {@link MdxCellSet}. If the dependencies are the
	 * same the listeners are replayed.
	 *
	 */
	protected IActivePivotVersion doValidateDependencies(IMultiVersionActivePivot pivot) throws QuartetException {

		ContinuousQueriesHolder cqHolder = holder;
		if (cqHolder == null) {
			return null;
		}
		IActivePivotVersion latestVersion = pivot.getHead();
		// Same epoch as when the listeners were built: no commit since, so no re-execution.
		if (cqHolder.initEpoch.getId() == latestVersion.getEpochId()) {
			//This method was called without epoch revolution, nothing to do
			return latestVersion;
		}
		// re-execute the query to check the cube has not changed
		try (RealTimeSelectExecutor exec = executorFactory.create()) {
			// Dependencies unchanged: listeners are kept and the version the check ran on is
			// returned for replay.
			if (execAndValidate(exec, cqHolder)) {
				return exec.getCube().getVersion();
			} else {
				// validate fails: a new cube has been added
				// Discard current ContinuousQueriesHolder and recompute from scratch
				reset();
				ContinuousQueriesHolder newHolder = initDependenciesAndListeners(exec);
				updateContinuousQueriesHolder(newHolder);
				return null;
			}
		} catch (MdxException e) {
			throw new QuartetException(e);
		}
	}

	/**
	 * Execute once, then validate.
	 *
	 * @param exec
	 * @param cqHolder
	 * @return if no restart was done
	 * @throws QuartetException
	 */
	protected boolean execAndValidate(RealTimeSelectExecutor exec, ContinuousQueriesHolder cqHolder) throws QuartetException {
		doExecute(exec);
		boolean validated = true;
		if (!exec.isCubeEmpty()) {
			/*
			 * If the cube before was empty, the multiListener is not PivotListener, we then need to establish dependency from scratch.
			 * It might be impossible, if post-processor induce impossible to get updated dependency fast enough.
			 */
			CellPlanPivotDependency pivotDep = exec.getPassManager().getPivotDependency();
			validated = validateDependencies(cqHolder, pivotDep.getDependencies(), pivotDep.getRealTimeDependencies());
			// multiListener is null once cleanup() has run.
			if (validated && cqHolder.multiListener != null) {
				cqHolder.multiListener.updateListener(exec);
			}
		} else {
			// An empty cube is valid only if the holder was already waiting for new members; a
			// holder built on a non-empty cube must be rebuilt.
			validated = cqHolder.multiListener instanceof RestartOnNewMemberListener;
		}
		// A query without real-time dependencies sends no cell set during validation.
		if (!cqHolder.noRealTime) {
			// Fire the event Handler before the cE replay, so it can unblock
			// everything
			onCellSet(exec.getResult());
		}
		return validated;
	}

	/**
	 * @param tMap
	 * @return aSize but handle null in param.
	 */
	protected static int getSize(TObjectIntMap<?> tMap) {
		int aSize = 0;
		if (tMap != null) {
			aSize = tMap.size();
		}
		return aSize;
	}

	protected static int getSize(TIntObjectMap<?> tMap) {
		int aSize = 0;
		if (tMap != null) {
			aSize = tMap.size();
		}
		return aSize;
	}

	/**
	 * Checks if the currently established dependencies are the same as the one
	 * returned by this query execution and cancel/restart the execution if the
	 * number of impacted pivots isn't the same or if those IDs isn't the same.
	 * @param cqHolder the holder of the currently established dependencies.
	 * @param allDependencies all the dependencies computed by the latest execution.
	 * @param dependencies the real time dependencies computed by the latest execution.
	 *
	 * @return if it succeeded
	 */
	protected boolean validateDependencies(final ContinuousQueriesHolder cqHolder,
			TObjectIntMap<IPair<ISubCubeProperties, IGetAggregatesQuery>> allDependencies, final TIntObjectMap<Set<String>> dependencies) {
		if (cqHolder.noRealTime) {
			// Valid only while the execution still yields the same condition that set noRealTime:
			// dependencies, none of them real-time.
			return dependencies.isEmpty() && !allDependencies.isEmpty();
		}
		// Sizes must match first; then every new entry finding an old one with the same id and
		// branches means both maps hold the same entries. getSize treats null as 0.
		if (dependencies.size() != getSize(cqHolder.dependencies)
				|| allDependencies.size() != getSize(cqHolder.allDependencies)) {
			return false;
		}
		// Array so the anonymous procedure can write the result; returning false from it stops the
		// iteration early.
		final boolean[] validated = new boolean[] { true };
		allDependencies.forEachEntry(new TObjectIntProcedure<IPair<ISubCubeProperties, IGetAggregatesQuery>>() {

			public boolean execute(IPair<ISubCubeProperties, IGetAggregatesQuery> dep, int depId) {
				int otherDepId = cqHolder.allDependencies.get(dep);
				if (otherDepId != depId) {
					validated[0] = false;
					return false;
				}
				Set<String> thisRtDep = dependencies.get(depId);
				Set<String> otherRtDep = cqHolder.dependencies.get(depId);
				// A null branch set and an empty one are treated the same.
				if (thisRtDep == null || thisRtDep.isEmpty()) {
					if (otherRtDep != null && !otherRtDep.isEmpty()) {
						// the same member may have moved to/from a post-processor
						validated[0] = false;
						return false;
					}
				} else {
					if (!thisRtDep.equals(otherRtDep)) {
						// PostProcessor dependency not up to date.
						validated[0] = false;
						return false;
					}
				}

				return true;
			}
		});

		return validated[0];

	}

	/**
	 * {@inheritDoc}
	 */
	protected boolean doCompleteRegistration(IActivePivotVersion validatedVersion) {
		ContinuousQueriesHolder cqHolder = holder;
		// The holder is gone after a reset by cancel or failure, so the registration cannot
		// complete.
		if (cqHolder == null) {
			return false;
		}
		if (cqHolder.multiListener != null) {
			/*
			 * Replay the listeners to get up to date since their registration
			 */
			cqHolder.multiListener.replayInitializationUpdates(validatedVersion.getEpochId());
			/*
			 * Check if we have to restart the registration. this happens if
			 * the result of the query changed since the registration
			 */
			if (state.get() == RegistrationState.RESTART || cancelled.get()) {
				return false;
			}
		} else {
			// With no listener to replay, the registration goes straight to REGISTERED.
			state.set(RegistrationState.REGISTERED);
		}

		// Clean the underlying holder as we don't need it anymore
		cqHolder.cleanup();
		// The holder keeps its queries and cMQuery for later unregistration; only listener
		// references are dropped.
		return true;
	}

	public synchronized void onStop() {
		// Local copy because doExecute clears the field in its finally block concurrently.
		Future<?> queryFuture = currentQueryFuture;
		if (queryFuture != null) {
			// true interrupts the thread running the execution.
			queryFuture.cancel(true);
		}
		// Cleanup. If it was canceled no failure is reported
		ContinuousQueriesHolder cqHolder = reset();
		// The attempt-limit failure is reported only when stopping was not caused by cancel() and
		// a real-time holder was still in place.
		if (!cancelled.get() && cqHolder != null && !cqHolder.noRealTime) {
			onAsyncException(cqHolder.initEpoch,
					new MdxException(
							"activepivot-core",
							"EXC_FAIL_REGISTRATION_ATTEMPT_LIMIT",
							mdx));
		}
	}

	/**
	 * Cleanup.
	 *
	 * Drops the current holder and unregisters its continuous queries.
	 *
	 * @return old holder.
	 */
	protected ContinuousQueriesHolder reset() {
		return updateContinuousQueriesHolder(null);
	}

	@Override
	public void cancel() {
		// To prevent any inconsistent state we set the state to stopped first
		AtomicReference<RegistrationState> s = state;
		// STOPPED is set first so listeners sharing this reference see it before the continuous
		// queries are torn down.
		if (null != s) {
			s.set(RegistrationState.STOPPED);
		}
		super.cancel();
		// Called after super.cancel() so cancelled is true and onStop reports no failure.
		onStop();
	}

	/**
	 * return the list of instantiated decorators for the current MDX query
	 * evaluation.
	 *
	 * @param listener the mdx callback
	 * @param queriesDependencies queries and associated branches
	 * @param mdx the original mdx query
	 * @param context the evaluation context
	 * @return the list of decorators
	 * @throws MdxRuntimeException if the decorator cannot be found
	 */
	protected List<IMdxRegistrationDecorator> createDecorators(MdxContinuousQueryListener listener,
            final TIntObjectMap<Set<String>> queriesDependencies, final String mdx, final IEvaluationContext context)
            throws MdxRuntimeException {

        final List<? extends IMdxAddon> registeredComponents = context.getAddons();
        // A set, so addons sharing a decorator key create one decorator; addons with a null key
        // are skipped.
        final Set<String> dependencies = new HashSet<>();
        for (IMdxAddon component : registeredComponents) {
            String key = component.getDecoratorPluginKey();
            if (key == null) {
                continue;
            }
            dependencies.add(key);
        }
        List<IMdxRegistrationDecorator> decorators = new ArrayList<>(registeredComponents.size());
        if (!dependencies.isEmpty()) {
            final Set<String> branchRestrictions = new HashSet<>();
            // forEachValue returns false when the procedure stops, which happens at the first set
            // containing null; all branches then passes null to the factories instead of a
            // restriction.
            boolean allBranches = !queriesDependencies.forEachValue(new TObjectProcedure<Set<String>>() {
                @Override
                public boolean execute(Set<String> object) {
                    if (object.contains(null)) {
                        return false; // unknown branch -> all branches
                    }
                    branchRestrictions.addAll(object);
                    return true;
                }
            });
            final IExtendedPlugin<IMdxRegistrationDecorator> decoratorPlugin = Registry
                    .getExtendedPlugin(IMdxRegistrationDecorator.class);

            for (String key : dependencies) {
                IFactoryValue<IMdxRegistrationDecorator> factory = decoratorPlugin.valueOf(key);
                if (factory != null) {
                    IMdxRegistrationDecorator decorator = factory.create(listener, this, mdx, context,
                            allBranches ? null : branchRestrictions);
                    decorators.add(decorator);
                } else {
                    // An unknown plugin key fails the whole listener initialization.
                    throw new MdxRuntimeException("Unknown " + IMdxRegistrationDecorator.class.getName()
                            + " factory for plugin key " + key);
                }
            }
        }
        return decorators;
    }

	/**
	 * @return the name of the registered multi continuous query
	 */
	public String getContinuousQueryName() {
		ContinuousQueriesHolder cqHolder = holder;
		// cMQuery is null before registration, after unregistration, and for queries without
		// real-time dependencies.
		IMultiGetAggregatesNotificationContinuousQuery multiQuery = cqHolder != null ? cqHolder.cMQuery : null;
		return multiQuery != null ? multiQuery.getName() : "Continuous query not registered";
	}


	/**
	 * Simple holder for all the continuous query listeners and their associated
	 * continuous queries.
	 *
	 * The goal is to not have any reference to the statements and syntax tree
	 * remaining here.
	 *
	 */
	protected class ContinuousQueriesHolder {

		/**
		 * Indicates that the query does not generate real-time updates and can
		 * only be evaluated once.
		 */
		protected boolean noRealTime = false;

		/**
		 * The epoch from which the listeners were instantiated
		 */
		protected IEpoch initEpoch;

		/**
		 * Holds the queries dependencies, associated with their dependency id.
		 * Might be <code>null</code>.
		 */
		protected TObjectIntMap<IPair<ISubCubeProperties, IGetAggregatesQuery>> allDependencies;

		/**
		 * Cube's PivotDependency. Might be <code>null</code>
		 */
		protected TIntObjectMap<Set<String>> dependencies;

		/**
		 * {@link PivotListener} used to compute the batch of metrics
		 */
		protected TIntObjectMap<PivotListener> getAggListeners;

		/**
		 * The listener in charge of receiving the notification for any
		 * pivot used by the query
		 */
		protected AMdxContinuousQueryListener multiListener;

		/**
		 * MultiVersionActivePivot on which the query is based
		 */
		protected final IMultiVersionActivePivot queryable;

		/**
		 * List of IGaCQ registered for the dependencies. Might be
		 * <code>null</code>
		 */
		protected List<IGetAggregatesContinuousQuery> queries;

		/**
		 * The IMgaCQ used to be aware of any changes in the previous queries
		 * lists. Might be <code>null</code>
		 */
		protected IMultiGetAggregatesNotificationContinuousQuery cMQuery;

		public ContinuousQueriesHolder(IMultiVersionActivePivot queryable) {
			super();
			this.queryable = queryable;
		}

		/**
		 * Register the continuous queries and the listeners to the active
		 * pivot.
		 *
		 * @return true once registered
		 * @throws QuartetException
		 */
		public synchronized boolean register() throws QuartetException {
			// + real time continuous query listeners
			final IActivePivotContext context = queryable.getContext();
			// Null for empty-cube and non-real-time holders, which then only register the multi
			// query, if any.
			if (null != dependencies && !dependencies.isEmpty()) {
				queries = new ArrayList<>(dependencies.size());

				/*
				 * Save the context properties we will modify to restore them
				 * later
				 */
				final ISubCubeProperties formerProps = (ISubCubeProperties)context.get(ISubCubeProperties.class);
				// The pivot context is shared, so the two values changed below are saved and
				// restored in finally, even on failure.
				final IBranch formerBranch = (IBranch)context.get(IBranch.class);
				try {
					final Exception[] failure = new Exception[1];
					this.allDependencies.forEachEntry(new TObjectIntProcedure<IPair<ISubCubeProperties, IGetAggregatesQuery>>() {

						@Override
						public boolean execute(IPair<ISubCubeProperties, IGetAggregatesQuery> p, int id) {
							Set<String> branches = dependencies.get(id);
							// Ids absent from the real-time map get no continuous query of their
							// own.
							if (null == branches) {
								// indicate an intermediate aggregate (e.g. using post-processors)
								return true;
							}

							// Manipulate the context values
							if (branches.size() > 1 || branches.contains(null)) {
								// multiple or unknown branches
								context.set(IBranch.class, Branch.allBranches());
							} else {
								// single branch
								context.set(IBranch.class, new Branch(branches.iterator().next()));
							}
							// Each dependency is registered with its own subcube properties.
							context.set(ISubCubeProperties.class, p.getLeft());

							// Register
							try {
								PivotListener listener = getAggListeners.get(id);
								// Every id in dependencies got a listener in
								// initDependenciesAndListeners.
								assert null != listener : String.valueOf(id);
								IGetAggregatesContinuousQuery cQuery =
										(IGetAggregatesContinuousQuery) queryable.registerContinuousQuery(createQueryId(), p.getRight(),
												null, Collections.singletonList(listener));
								queries.add(cQuery);
							} catch (QueryException | RuntimeException e) {
								// A checked exception cannot leave the procedure, so it is stored
								// and iteration stops; it is rethrown below after cleanup.
								failure[0] = e;
								return false;
							}
							return true;
						}
					});
					if (failure[0] != null) {
						try {
							// Cleanup errors are dropped so the original registration failure is
							// the one thrown.
							unregisterAll();
						} catch (Exception ute) {
							// ignore this
						}
						throw new QuartetException(failure[0]);
					}

				} finally {
					context.set(ISubCubeProperties.class, formerProps);
					context.set(IBranch.class, formerBranch);
				}

			} else {
				queries = Collections.emptyList();
			}

			if (noRealTime) {
				cMQuery = null;
			} else {
				// Register the listener to any actives pivots.
				try {
					// The new multi query is registered before the old one is unregistered, so the
					// listener stays registered in between.
					IMultiGetAggregatesNotificationContinuousQuery oldCMQuery = cMQuery;
					// The multi query wraps every per-dependency query registered above; an empty
					// list is used when there were none.
					this.cMQuery = (IMultiGetAggregatesNotificationContinuousQuery)
							queryable.registerContinuousQuery(createMultiQueryId(),
									new MultiGetAggregatesNotificationQuery(queries, true, mdx),
									null,
									Collections.singleton(multiListener));
					if (oldCMQuery != null) {
						queryable.unregisterContinuousQuery(oldCMQuery.getName());
					}
				} catch (Exception ex) {
					// Clean up what we registered
					try {
						unregisterAll();
					} catch (Exception ute) {
						// ignore this
					}
					throw new QuartetException("Error while registering MdxRegistration " + mdx, ex);
				}
			}

			return true;
		}

		/**
		 * Unregister all the continuous queries.
		 *
		 * @throws RuntimeException when the deregistration of the multi
		 *                          continuous query failed.
		 */
		public synchronized void unregisterAll() {
			RuntimeException rte = null;
			// First dereference the big queries
			if (null != cMQuery) {
				try {
					queryable.unregisterContinuousQuery(cMQuery.getName());
				} catch (RuntimeException e) {
					rte = e;
				}
				// Nulled even when unregistration failed so a later call does not try it again.
				cMQuery = null;
			}

			// Cancel the query's dependencies
			if (null != queries) {
				for (IGetAggregatesContinuousQuery cQuery : queries) {
					try {
						queryable.unregisterContinuousQuery(cQuery.getName());
					} catch (RuntimeException e) {
						if (null != rte) {
							rte = e;
						}
					}
				}
				// Nulled so a second unregisterAll is a no-op for these queries.
				queries = null;
			}

			// The first failure is rethrown only after every unregistration was tried.
			if (null != rte) {
				throw rte;
			}
		}

		/**
		 * Drop all the dependencies references for the listener after the
		 * registration was finished. This allow to prevent memory leak
		 * involving cyclic references between queries and their listeners. The
		 * goal here is not to prevent such references but to acknowledge that
		 * they exists and to free them when they are not used anymore to
		 * prevent memory leak.
		 */
		public void cleanup() {
			// Not synchronized; it only drops references and leaves queries and cMQuery for
			// unregisterAll.
			dependencies = null;
			allDependencies = null;
			getAggListeners = null;
			multiListener = null;
		}

	}

	/**
	 * Manages exceptions occurring from asynchronous computations.
	 *
	 * @param epoch The version that was being processed when the exception occurred.
	 * @param e The exception that occurred.
	 */
	public void onAsyncException(IEpoch epoch, Exception e) {
		// reset as the exceptioned execution of mdx query may not be the last one
		reset();
		// wrap and propagate the actual exception
		if (e instanceof MdxException) {
			// Every failure reaches the callback as an MdxException, wrapped if needed.
			callback.onFailure(epoch, (MdxException) e);
		} else {
			callback.onFailure(epoch, new MdxException(e));
		}
	}

	/**
	 * Transmit a new MdxCellSet to the user defined IRTCallback.
	 *
	 * @param cellSet A {@link MdxCellSet} to transmit is associated MDX query.
	 */
	protected void onCellSet(MdxCellSet cellSet) {
		callback.onCellSet(cellSet);
	}

	/**
	 * Transmit directly to the user defined IRTCallback the list of "have to
	 * be modified" cell information.
	 *
	 * @param updatedCells The cells updated by the listeners. Serialized to a
	 *                     CellPlanResult iterator.
	 */
	protected void onCells(IEpoch epoch, final CellPlanResult.ICellPlanResultIterator updatedCells) {
		callback.onCells(epoch, updatedCells);
	}

	/**
	 * Notify the user defined callback about the end of a list of updates.
	 */
	protected void afterUpdate() {
		callback.afterUpdate();
	}

	/**
	 * Notify the user defined callback about the beginning of a list of
	 * updates.
	 */
	protected void beforeUpdate() {
		callback.beforeUpdate();
	}

	public static String createQueryId() {
		// The static counters make names unique across all registrations in the JVM.
		return "GAQ-"
				+ queryIdTracker.incrementAndGet();
	}

	public static String createMultiQueryId() {
		// Same numbering scheme as createQueryId but with its own counter.
		return "Continuous MDX query-"
				+ multiQueryIdTracker.incrementAndGet();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("MdxRegistration [mdx=");
		builder.append(mdx);
		builder.append(", state=");
		builder.append(state);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * A factory for the real time select executors, used to re-execute the
	 * query.
	 */
	protected static class SelectExecutorFactory {

		protected final String mdx;
		protected final IMultiVersionActivePivot mvPivot;

		public SelectExecutorFactory(String mdx, IMultiVersionActivePivot mvPivot) {
			super();
			this.mdx = mdx;
			this.mvPivot = mvPivot;
		}

		public RealTimeSelectExecutor create() {
			return new RealTimeSelectExecutor(mdx, mvPivot);
		}

	}

	/**
	 * Listener used for an empty cube: restarts the registration when new
	 * members appear.
	 */
	protected static class RestartOnNewMemberListener extends AMultiGANContinuousQueryListener {

		/** Set before restarting, to ignore any later notification */
		protected volatile boolean selfStopped = false;

		public RestartOnNewMemberListener(MdxRegistration registration) {
			super(registration);
		}

		@Override
			public void updateListener(
					RealTimeSelectExecutor exec) {
			// An empty-cube holder is replaced on validation, never updated in place.
			throw new UnsupportedOperationException("Should not update an empty cube listener");
		}

		@Override
		protected synchronized <EventType> void viewUpdated(Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads,
				String branch, IDatastoreVersion datastore,
				IContinuousQuery<? extends int[], ? extends IContinuousQueryUpdate<int[]>> continuousQuery,
				boolean isImpacted, int[] hierWithNewMembers, int[] hierWithRemovedMembers, EventType event) {
			// A null array means no new members, so there is nothing to restart for.
			if (null == hierWithNewMembers) {
				return; // ignore empty notifications
			}

			// Synchronized with the flag, so only the first notification with new members triggers
			// a restart.
			if (selfStopped) {
				return; // Ignore notifications received after we self-stopped
			}

			// Member added, restart
			selfStopped = true;
			// restart() rebuilds the registration on the now non-empty cube; during replay it only
			// marks RESTART.
			registration.restart();
		}

		/**
		 * A reset of the continuous query also restarts the registration from scratch.
		 */
		public synchronized void reset(IContinuouslyQueryable queryable,
				boolean schemaChanged,
				IContinuousQuery<? extends int[], ? extends IContinuousQueryUpdateWithBranches<int[]>> query) {
			// restart the query as it was reset
			registration.restart();
		}

		/**
		 * Discarded updates carry nothing this listener needs; only new members matter.
		 */
		@Override
		protected void onDiscardedUpdate(long eventEpoch,
				IContinuousQueryUpdateWithBranches<int[]> update) {
			// ignore

		}

		/**
		 * Replay needs no preparation here because restarting does not depend on past updates.
		 */
		@Override
		protected void beforeUpdateReplay(
				long eventEpoch2,
				IContinuousQueryUpdateWithBranches<int[]> eventList) {
			// ignore

		}

	}

	/**
	 * Callback used by the MdxRegistration when new MDX events are received.
	 */
	public interface IRTCallback {
		/**
		 * Notify that a new update is coming.
		 */
		void beforeUpdate();

		/**
		 * Notify that the last update is sent
		 */
		void afterUpdate();

		/**
		 * Transmit a new query evaluation result
		 *
		 * @param epoch
		 * @param updatedCells CellPlan results updated
		 */
		void onCells(IEpoch epoch, final CellPlanResult.ICellPlanResultIterator updatedCells);

		/**
		 * Transmit a new query evaluation result
		 *
		 * @param cellset
		 */
		void onCellSet(MdxCellSet cellset);

		/**
		 * Notify an exception occurring while processing the new epoch.
		 *
		 * @param epoch The version that was being processed when the exception occurred.
		 * @param e The exception that occurred.
		 */
		void onFailure(IEpoch epoch, MdxException e);

		/**
		 * Notify that the registration restarts.
		 */
		void atRestart();

	}


}
