package com.syvirel.pivot.mdx.realtime.impl;

import com.selsaren.pool.impl.QFSPools;
import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.query.IContinuousQueryUpdateWithBranches;
import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.impl.Pair;
import com.syvirel.fwk.query.IContinuousQuery;
import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IRTExpressionDependency;
import com.syvirel.pivot.mdx.IRTImpactCalculator;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.epoch.IMdxEpochManager;
import com.syvirel.pivot.mdx.func.vb.impl.ConversionFunctions;
import com.syvirel.pivot.mdx.impl.DefaultRTImpactCalculator;
import com.syvirel.pivot.mdx.parser.impl.MdxParsingUtils;
import com.syvirel.pivot.mdx.realtime.IMdxRegistrationDecorator;
import com.syvirel.pivot.mdx.statement.ISelectStatement;

import gnu.trove.list.TLongList;
import gnu.trove.list.array.TLongArrayList;

import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Automatically refreshes a continuous MDX query that uses the Past function.
 * The usages of Past are detected by analysing the query's expressions, and a
 * reevaluation of the query is scheduled for the time at which the data of an
 * epoch moves across a past limit.
 */
@QuartetExtendedPluginValue(intf = IMdxRegistrationDecorator.class, key = PastMdxContinuousDecorator.PLUGIN_KEY)
public class PastMdxContinuousDecorator extends AMdxRegistrationDecorator<Void> {

	/** UID */
	private static final long serialVersionUID = 1L;

	/** Logger */
	protected static final Logger logger = Logger.getLogger(PastMdxContinuousDecorator.class.getName());

	/**
	 * System property giving the core number of threads used to reevaluate the queries. Default: 10.
	 */
	public final static String DURING_THREAD_NUMBER = "duringThreadNumber";
	/**
	 * System property giving the maximum number of threads of the pool used to reevaluate the queries.
	 * Default: the larger of the common pool parallelism and the core number of threads.
	 */
	public final static String MAX_DURING_THREAD_NUMBER = "maxDuringThreadNumber";

	/**
	 * Key to use for {@link PastMdxContinuousDecorator} in an
	 * {@link IContinuousQueryFactory}
	 */
	public static final String PLUGIN_KEY = "PastPeriods";

	/** Delay, in milliseconds, before retrying an update that did not succeed */
	public static final long INIT_RETRY_TIME = 5000;

	/**
	 * Global scheduler for 'during' formulas, shared by all instances of {@link PastMdxContinuousDecorator}.
	 */
	protected static final ScheduledExecutorService SCHEDULER;

	static {
		// Core pool size. The duringThreadNumber system property overrides it when set and
		// non-empty. A non-numeric value throws NumberFormatException, and the whole class then
		// fails to initialise.
		try {
			int duringThreadNb = 10; // Default value

			// Creates the scheduled thread pool executor
			String duringThreadNbProperty = System.getProperty(DURING_THREAD_NUMBER);
			if (duringThreadNbProperty != null && !duringThreadNbProperty.isEmpty()) {
				duringThreadNb = Integer.valueOf(duringThreadNbProperty);
			}
			// By default the maximum is never below the core size.
			int maxDuringThreadNb = Math.max(QFSPools.commonPool().getParallelism(), duringThreadNb);
			String maxDuringThreadNbProperty = System.getProperty(MAX_DURING_THREAD_NUMBER);
			if (maxDuringThreadNbProperty != null && !maxDuringThreadNbProperty.isEmpty()) {
				// The maxDuringThreadNumber property replaces this default as given, with no
				// comparison against the core size.
				maxDuringThreadNb = Integer.valueOf(maxDuringThreadNbProperty);
			}

			ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(duringThreadNb,
					new ThreadFactory() {
						private AtomicInteger id = new AtomicInteger(0);

						@Override
						public Thread newThread(Runnable r) {
							// Threads are numbered from 1 so each scheduler thread gets a distinct
							// name.
							return new Thread(r, PastMdxContinuousDecorator.class.getName() + "-" + id.incrementAndGet());
						}
					});
			// This throws IllegalArgumentException if the configured maximum is below the core
			// size, which fails class initialisation.
			executor.setMaximumPoolSize(maxDuringThreadNb);

			logger.info(String.format("Creating a pool of %d threads (up to %d) for 'during' requests.", executor.getCorePoolSize(), executor.getMaximumPoolSize()));

			SCHEDULER = executor;
		} catch (Throwable t) {
			// The stack trace is printed before rethrowing because a failure here only surfaces
			// later, wrapped as an initialisation error of this class.
			t.printStackTrace();
			throw t;
		}
	}

	/** List of all past usage */
	protected final Collection<Pair<Integer, String>> pastUsages;

	/** Scheduled query refresh task */
	protected TimedUpdateTask nextUpdateTask = null;

	/**
	 * Restrict visibility to denoted external branches. If null, all branches are
	 * considered
	 */
	protected final Set<String> branchRestrictions;

	/**
	 * Epoch manager captured at construction, used until the first query update
	 * completes.
	 */
	protected IMdxEpochManager initialEpochManager;

	/**
	 * The time at the beginning of a view update. This is used to get a reference time for computing
	 * past-usages when a view update event occurs in order to eventually register timers
	 * for that query.
	 */
	protected long viewUpdateStart;
	/**
	 * The time at the beginning of a trigger update. This is used to get a reference time for computing
	 * the time of the next past-related timer when a trigger update event occurs, if the
	 * query continues to be valid yet.
	 */
	protected long triggerUpdateStart;

	/**
	 * Lock guarding the scheduling and cancellation of the update tasks.
	 */
	protected final Object taskLock = new Object();

	/**
	 * Constructor.
	 *
	 * @param underlying
	 *            Decorated listener.
	 * @param registration
	 *            Registration instance to which this decorator is added.
	 * @param mdx
	 *            Query
	 * @param context
	 *            Context, useful for query parsing.
	 * @throws MdxException
	 *             if parsing failed.
	 */
	public PastMdxContinuousDecorator(MdxContinuousQueryListener underlying, MdxRegistration registration, String mdx,
			IEvaluationContext context, Set<String> branchRestrictions) throws MdxException {
		super(underlying, registration, mdx);
		this.branchRestrictions = branchRestrictions;

		ISelectStatement select = MdxParsingUtils.parseSelect(mdx);
		IMdxContext mdxContext = getCube().getMdxContext();
		MdxPastVisitor pastVisitor = mdxContext != null ? new MdxPastVisitor(mdxContext.getKpis()) : new MdxPastVisitor();
		pastVisitor.visit(select);
		// Queries without any Past usage are rejected, so pastUsages is never left unassigned.
		if (pastVisitor.usePastFunction()) {
			this.pastUsages = pastVisitor.getPastUsages();
			// Check that there are no exceptions by calling at least once
			for (Pair<Integer, String> usage : pastUsages) {
				// Each usage is converted once, so an invalid unit fails here with MdxException.
				// Without this check it would fail later inside computeTimes as
				// IllegalStateException.
				ConversionFunctions.DateHelper.add(usage.getRight(), -usage.getLeft(), 0);
			}

			// Kept so that updates scheduled before the first completed query update have an epoch
			// manager to use.
			this.initialEpochManager = getCube().getEpochManager();
		} else {
			throw new IllegalArgumentException("No usage of Past detected in the MDX query: " + mdx);
		}
	}

	/**
	 * Computes the past time of each usage of Past, relative to the reference time.
	 *
	 * @param referenceTime
	 *            reference
	 * @return sorted (most recent first) list of times to consider
	 */
	protected TLongList computeTimes(long referenceTime) {
		Date nowDate = new Date(referenceTime);
		TLongList list = new TLongArrayList(pastUsages.size());
		try {
			for (Pair<Integer, String> usage : pastUsages) {
				// A usage of (n, unit) gives the reference time minus n units. For example, (2,
				// days) at reference time T gives T minus two days.
				Date pastDate = ConversionFunctions.DateHelper.add(usage.getRight(), -usage.getLeft(), nowDate);
				list.add(pastDate.getTime());
			}
		} catch (MdxException imposible) {
			// Usages where checked before. This should never happen
			throw new IllegalStateException("Usages where checked before. This should never happen");
		}

		// Ascending sort followed by reverse puts the most recent time first, which is the order
		// PastTriggerTimeProcedure expects.
		list.sort();
		list.reverse();
		return list;
	}

	/**
	 * Compute the next update time and schedule the update
	 *
	 * @param epochManager      epoch manager to use
	 * @param referenceTime     reference time
	 * @param optionalDelay     delay used when no trigger is found; a negative value schedules nothing
	 */
	protected void scheduleUpdate(IMdxEpochManager epochManager, long referenceTime, long optionalDelay) {
		// Computing and replacing the task under taskLock stops two callers from both leaving a
		// live task.
		synchronized (taskLock) {
			TLongList times = computeTimes(referenceTime);

			// A null restriction means every branch known to the epoch manager is considered.
			Collection<String> branchesToConsider = branchRestrictions != null ? branchRestrictions
					: epochManager.getBranches();

			PastTriggerTimeProcedure triggerProc = new PastTriggerTimeProcedure(times);
			triggerProc.executeOnBranches(branchesToConsider, epochManager);

			// When no trigger is found, optionalDelay is used instead. A negative value, such as
			// -1, schedules nothing.
			long nextTriggerDelay = triggerProc.hasNextTrigger() ? triggerProc.getNextTriggerDelay()
					: optionalDelay;
			if (nextTriggerDelay >= 0) {
				if (nextUpdateTask != null) {
					// Cancelling only sets a flag. The old runnable stays queued and returns
					// without updating when it runs.
					nextUpdateTask.cancel();
				}
				// The execution time is measured from the reference time, not from now, so time
				// spent inside the update does not push the trigger later.
				nextUpdateTask = new TimedUpdateTask(referenceTime + nextTriggerDelay);

				// Actually schedule update
				long currentTime = System.currentTimeMillis();
				// The delay is clamped at zero, so an execution time already in the past runs
				// immediately.
				SCHEDULER.schedule(nextUpdateTask,
						Math.max(nextUpdateTask.getExecutionTime() - currentTime, 0), TimeUnit.MILLISECONDS);
			}
		}
	}

	/**
	 * Actual update of the query.
	 *
	 * @param cancelled              Indicates whether the timed task was cancelled
	 *                               or not.
	 * @param estimatedTime          The estimated trigger time, in epoch timestamp.
	 */
	protected void update(final AtomicBoolean cancelled, long estimatedTime) {
		IMdxEpochManager epochManager = initialEpochManager;
		if (epochManager == null) {
			epochManager = getCube().getEpochManager();
		}

		// If the update did not go through, a retry is scheduled. Its reference time is never
		// earlier than the estimated trigger time, and it uses INIT_RETRY_TIME when no trigger is
		// found.
		if (!onUpdate(null)) {
			synchronized (taskLock) {
				// Checked under the lock so a deregistration or cancellation racing with the
				// update does not get replaced by a fresh task.
				if (isRunning() && !cancelled.get()) {
					// The update did not happen, schedule a retry
					scheduleUpdate(epochManager, Math.max(System.currentTimeMillis(), estimatedTime), INIT_RETRY_TIME);
				}
			}
		}
	}

	/**
	 * Cancels the next update task by flagging it as cancelled, and forgets it.
	 */
	protected void cancelNextTask() {
		synchronized (taskLock) {
			if(nextUpdateTask != null) {
				nextUpdateTask.cancel();
				// Nullify it
				nextUpdateTask = null;
			}
		}
	}

	/**
	 * Create a calculator
	 *
	 * @param config parameters object (not used in this case)
	 */
	@Override
	protected IRTImpactCalculator createCalculator(Void config, RTUpdateSource updateSource) {
		return new PastImpactCalculator(updateSource);
	}

	@Override
	public void postRegistration(IContinuousQuery<? extends int[], ? extends IContinuousQueryUpdateWithBranches<int[]>> continuousQuery) {
		try {
			// With -1, registration schedules a task only if the epochs yield a trigger. Failures
			// are logged and do not fail the registration.
			scheduleUpdate(initialEpochManager, System.currentTimeMillis(), -1);
		} catch (RuntimeException ex) {
			logger.log(Level.INFO, "Fail to Register Past Decorator", ex);
		}
	}

	@Override
	public void postDeregistration(IContinuousQuery<? extends int[], ? extends IContinuousQueryUpdateWithBranches<int[]>> continuousQuery) {
		try {
			cancelNextTask();
		} catch (RuntimeException ex) {
			logger.log(Level.INFO, "Fail to DeRegister Past Decorator", ex);
		}
	}

	@Override
	public void preViewUpdated(IContinuousQueryUpdateWithBranches<int[]> update) {
		try {
			// The pending task is cancelled so it cannot fire while the view is being updated.
			cancelNextTask();
		} catch (RuntimeException ex) {
			logger.log(Level.INFO, "Fail to handle pre view update for  Past Decorator", ex);
		}
		// Taken at the start of the view update, so postViewUpdated measures Past limits from this
		// time.
		viewUpdateStart = System.currentTimeMillis();
	}

	@Override
	public void postViewUpdated(IContinuousQueryUpdateWithBranches<int[]> update) {
		try {
			scheduleUpdate(getCube().getEpochManager(), viewUpdateStart, -1);
		} catch (RuntimeException ex) {
			logger.log(Level.INFO, "Fail to handle post view update for  Past Decorator", ex);
		}
	}

	@Override
	protected void preUpdateQuery() {
		super.preUpdateQuery();
		// Taken before the query runs, so the next timer is measured from when the data was read.
		triggerUpdateStart = System.currentTimeMillis();
	}

	@Override
	protected void postUpdateQuery() {
		super.postUpdateQuery();

		// Cleared after the first completed update. Later scheduling uses the cube's current epoch
		// manager.
		this.initialEpochManager = null;

		// Only a running query gets a new timer. A deregistered query is not rescheduled.
		if (isRunning()) {
			// We need to relaunch a timer now
			scheduleUpdate(getCube().getEpochManager(), triggerUpdateStart, -1);
		}
	}

	public String getType() {
		return PLUGIN_KEY;
	}

	/**
	 * Impact calculator that also considers the dependencies on Past.
	 */
	public static class PastImpactCalculator extends DefaultRTImpactCalculator {

		public PastImpactCalculator(RTUpdateSource updateSource) {
			super(updateSource);
		}

		@Override
		public boolean isRTImpacted(IRTExpressionDependency dep, boolean measureValueChanged) {
			boolean defaultResult = super.isRTImpacted(dep, measureValueChanged);
			if (defaultResult) {
				return true;
			}

			// Check if this query is using any 'during'
			return dep.getAdditionalDependencies().contains(PLUGIN_KEY);
		}

	}

	/**
	 * Cancellable task updating the query at a given time.
	 */
	protected class TimedUpdateTask implements Runnable {

		/** Indicates whether the task was cancelled or not */
		protected final AtomicBoolean cancelled;
		/** The execution time, in epoch timestamp */
		protected final long executionTime;

		/**
		 * Constructor.
		 *
		 * @param executionTime The execution time, in epoch timestamp.
		 */
		public TimedUpdateTask(long executionTime) {
			this.cancelled = new AtomicBoolean(false);
			this.executionTime = executionTime;
		}

		/**
		 * Getter on executionTime
		 * 
		 * @return The execution time, in epoch timestamp.
		 */
		public long getExecutionTime() {
			return executionTime;
		}

		/** Cancels the task. */
		public void cancel() {
			cancelled.set(true);
		}

		@Override
		public void run() {
			try {
				long currentTime = System.currentTimeMillis();
				// Loops because sleep may return early. Cancellation is seen only between sleeps;
				// the sleep itself is not interrupted.
				while (currentTime < executionTime && !cancelled.get()) {
					Thread.sleep(executionTime - currentTime);
					currentTime = System.currentTimeMillis();
				}

				if (!cancelled.get()) {
					// Trigger the data update
					update(cancelled, currentTime);
				}
			} catch (Exception e) {
				// Exceptions are logged rather than rethrown, because the scheduler would
				// otherwise keep them silently in the task's Future.
				if (logger.isLoggable(Level.INFO)) {
					logger.log(Level.INFO, "Failed to update continuous query: " + mdx, e);
				}
			}
		}

	}
}
