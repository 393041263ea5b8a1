package com.syvirel.pivot.mdx.realtime.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IHeadInfo;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.util.impl.UnsafeUtil;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.query.IContinuousQueryUpdateWithBranches;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.query.IContinuousQuery;
import com.syvirel.fwk.query.IContinuousQueryUpdate;
import com.syvirel.fwk.query.IContinuouslyQueryable;
import com.syvirel.pivot.mdx.IRTImpactCalculator;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.epoch.IMdxEpochManager;
import com.syvirel.pivot.mdx.impl.DefaultRTImpactCalculator;
import com.syvirel.pivot.mdx.impl.ExpressionEvaluator;
import com.syvirel.pivot.mdx.meta.IRTMdxCube;
import com.syvirel.pivot.mdx.meta.impl.MdxCubeUtil;
import com.syvirel.pivot.mdx.plan.impl.ContextMaintainer;
import com.syvirel.pivot.mdx.plan.impl.PassManager;

import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * Recomputes an MDX continuous query when the cube's view changes. All updates run under
 * updateLock. Once selfStopped is set, every later update is ignored until the registration
 * restarts the query.
 */
@SuppressWarnings("unchecked")
public class MdxContinuousQueryListener extends AMultiGANContinuousQueryListener {

	/** The cube to update */
	protected IRTMdxCube cube;
	/** Cell set listeners that correspond to the executed top level passes (typically cell sets) */
	protected final Collection<PivotListener> listeners;
	/** The context maintainer associated with the cube*/
	protected ContextMaintainer context;
	/** The pass manager that must be called to update the query */
	protected PassManager passManager;
	/** The evaluator used to evaluate {@link Pass} text expressions */
	protected ExpressionEvaluator evaluator;

	/** Flag used to detect that we missed some updates and therefore cannot handle the next ones. */
	protected boolean selfStopped = false;

	/** The current epoch */
	protected IEpoch currentEpoch;

	/** The latest epochs for each branch */
	protected Map<String, IEpoch> branches;

	/** The number of epochs between the latest and the oldest */
	protected int epochsCount = -1;

	/** Synchronization object used by the updates and initialization */
	protected final Object updateLock = new Object();

	/**
	 * Constructor.
	 * 
	 * @param registration The registration that can be notified of the updates
	 * @param cube the cube to execute
	 * @param listeners The cell set listeners that correspond to the executed top level passes (typically cell sets)
	 * @param context The context maintainer associated with the cube
	 * @param passManager The pass manager that must be called to update the query
	 * @param evaluator The evaluator used to compile statements
	 */
	public MdxContinuousQueryListener(
			MdxRegistration registration,
			IRTMdxCube cube,
			Collection<PivotListener> listeners,
			ContextMaintainer context,
			PassManager passManager,
			ExpressionEvaluator evaluator
			) {
		super(registration);

		this.cube = cube;
		this.listeners = listeners;
		this.context = context;
		this.passManager = passManager;
		this.evaluator = evaluator;
		// The current epoch, the latest epochs per branch and the epoch count are the baseline
		// that createSource compares the next update against.
		this.currentEpoch = cube.getVersion().getEpoch();
		this.branches = getLatestEpochs(this.cube.getEpochManager());
		this.epochsCount = MdxCubeUtil.countEpochsBetween(null, null, this.cube);
	}

	/**
	 * Rebinds this listener to the cube, context, pass manager and evaluator of the given executor.
	 */
	@Override
	public void updateListener(RealTimeSelectExecutor executor) {
		// Rebinding also resets the epoch baseline, because the old values describe the previous
		// cube.
		this.cube = executor.getCube();
		this.context = executor.getContextMaintainer();
		this.passManager = executor.getPassManager();
		this.evaluator = executor.getExpressionEvaluator();
		this.currentEpoch = this.cube.getVersion().getEpoch();
		this.branches = getLatestEpochs(this.cube.getEpochManager());
		this.epochsCount = MdxCubeUtil.countEpochsBetween(null, null, this.cube);
	}

	/**
	 * @return The cube to which the registration is associated.
	 */
	protected IRTMdxCube getCube() {
		return this.cube;
	}

	public Object getUpdateLock() {
		return this.updateLock;
	}

	public boolean isStopped() {
		return this.selfStopped;
	}

	/**
	 * Called before replaying the recorded update with the given event ID; forwards it to every pivot listener.
	 * 
	 * @param eventId The update ID of the update that is available in the context
	 * @param update The update of the LR that is being replayed
	 */
	@Override
	protected void beforeUpdateReplay(
			long eventId,
			IContinuousQueryUpdateWithBranches<int[]> update
			) {
		for(final PivotListener l : this.listeners) {
			l.replayInitializationUpdates(eventId);
		}
	}

	/**
	 * Called to discard the recorded updates with the given event ID; forwards it to every pivot listener.
	 * 
	 * @param eventId The ID of the update that is being discarded
	 * @param update The LR update that is being discarded
	 */
	@Override
	protected void onDiscardedUpdate(
			long eventId,
			IContinuousQueryUpdateWithBranches<int[]> update
			) {
		for(final PivotListener l : this.listeners) {
			l.discardInitializationUpdates(eventId);
		}
	}

	/**
	 * @return true if some listeners have updates to replay from the query initialization
	 */
	protected boolean hasChildUpdatesToReplay() {
		for(final PivotListener l : this.listeners) {
			if(l.hasUpdatesToReplay()) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected <EventType> void viewUpdated(Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads,
										   String impactedBranch,
										   IDatastoreVersion datastore,
										   IContinuousQuery<? extends int[], ? extends IContinuousQueryUpdate<int[]>> continuousQuery,
										   boolean isImpacted,
										   int[] hierWithNewMembers,
										   int[] hierWithRemovedMembers,
										   EventType event) {
		// The check outside the lock skips locking for a stopped query. It is repeated inside the
		// lock because another thread may have stopped the query while this one waited.
		if (this.selfStopped) {
			return;
		}

		synchronized(getUpdateLock()) {
			if (this.selfStopped) {
				return;
			}

			long start = System.nanoTime();

			if (MdxRegistration.logger.isLoggable(Level.FINER)) {
				MdxRegistration.logger.finer("Updates received for the following Mdx query: " + this.registration.getMdx()
						+ (hierWithNewMembers != null ? ", hierarchies with new members (ordinals) = " + Arrays.toString(hierWithNewMembers) : "")
						+ (hierWithRemovedMembers != null ? ", hierarchies with removed members (ordinals) = " + Arrays.toString(hierWithRemovedMembers) : "")
						);
			}

			// Record the dependency on the epoch of the impacted branch
			this.passManager.getPivotDependency().getEpochsDependencies().add(heads.get(impactedBranch).getVersion().getEpoch());

			/** Build the pivot updates map */
			final TIntObjectHashMap<IPair<ICellSet, ICellSet>> pivotUpdates = new TIntObjectHashMap<>(this.listeners.size());


			// One listener with missed events makes the whole query unrecomputable, so the
			// subscription restarts before the cube heads are touched.
			for(final PivotListener l : this.listeners) {
				/**
				 * Check if the listeners have not missed update, in which case these updates won't be calculable by the listeners
				 * and the query won't update anymore => We will restart the whole subscription in that case.
				 */
				if (l.getMissedEvents()) {
					this.selfStopped = true;
					this.registration.restart();
					return;
				}

				// Only non-null updates are stored, keyed by dependency id, so the map stays empty
				// when no listener has changes.
				IPair<ICellSet, ICellSet> u = l.collectLastUpdate();
				if (null != u) {
					pivotUpdates.put(l.getDependencyId(), u);
				}
			}

			// Rule: the query is impacted exactly when at least one listener produced a cell set
			// update.
			assert isImpacted != pivotUpdates.isEmpty() :
					"isImpacted= "
							+ isImpacted + ", queryName="
							+ continuousQuery.getName()
							+ ", hierarchiesWithNewMembers=" + Arrays.toString(hierWithNewMembers)
							+ ", hierarchiesWithRemovedMembers=" + Arrays.toString(hierWithRemovedMembers)
							+ ", pivotUpdates= "
							+ pivotUpdates.toString();

			// Start a new update
			long currentEventId = MdxCubeUtil.getMostRecentHead(heads).getEpochId();

			// Self stopping query, we need to restart to be up-to-date
			if (currentEventId < this.currentEpoch.getId()) {
				restart();
				return;
			}

			// The oldest epoch is read before setHeads moves it, so createSource can tell whether
			// epoch members were dropped.
			IEpoch previousOldestEpoch = this.cube.getOldestEpoch();

			// Set the new heads to perform the update
			this.cube.setHeads(heads, datastore);

			// Once the heads are set, the cube is closed even if building the source or the query
			// update fails.
			try {
				assert this.cube.getVersion().getEpochId() == currentEventId : heads.toString();

				// This must run before currentEpoch and branches are refreshed below: createSource
				// compares the previous current epoch with the new cube version and receives the
				// previous branches.
				RTUpdateSource update = createSource(heads.get(impactedBranch).getVersion().getEpoch(),
						this.branches,
						hierWithNewMembers,
						hierWithRemovedMembers,
						pivotUpdates,
						previousOldestEpoch);

				this.currentEpoch = this.cube.getVersion().getEpoch();
				this.branches = getLatestEpochs(this.cube.getEpochManager());

				updateQuery(new DefaultRTImpactCalculator(update));
			} finally {
				// Close the cube
				this.cube.close();
			}

			if (MdxRegistration.logger.isLoggable(Level.FINER)) {
				long duration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
				MdxRegistration.logger.finer(duration + "ms to update Mdx continuous query: " + this.registration.getMdx());
			}

		}
	}

	/**
	 * Invokes the update of this listener and sends the result to the registration.
	 * 
	 * @param rtImpactCalculator The real time impact calculator to be used during the update
	 */
	protected void updateQuery(IRTImpactCalculator rtImpactCalculator) {
		// The registration is always told the update finished. An AssertionError is rethrown only
		// after afterUpdate; other failures are reported through onAsyncException.
		RTUpdateResult result = null;
		Throwable updateException = null;

		// Inform the registration that an update will be performed
		this.registration.beforeUpdate();
		try {			
			// Update the query
			try {
				// Each push is paired with a pop, so a failed update leaves the context stack as
				// it was.
				this.context.push();
				try {
					// Update the query
					result = this.passManager.update(this.evaluator, rtImpactCalculator);
				} finally {
					this.context.pop();
				}
			} catch (Exception | AssertionError e) {
				// The failure is kept so it can become the cause of the reported MdxException.
				updateException = e;
			}

			// A null result, from an exception or not, is final: the registration is cancelled
			// rather than restarted, and the error is tagged with the impact calculator's epoch.
			if(result == null) {
				this.selfStopped = true;
				this.registration.cancel();

				MdxException failureException = null == updateException
						? new MdxException("activepivot-mdx", "ERR_UPDADTE_FAILED", new Object[]{this.registration.getMdx()})
						: new MdxException(updateException,"activepivot-mdx", "ERR_UPDADTE_FAILED", new Object[]{this.registration.getMdx()});

				this.registration.onAsyncException(rtImpactCalculator.getEpoch(), failureException);
			} else if(result.cannotUpdate()) {
				// The query cannot be updated => Restart it.
				restart();
			} else if(null != result.getCellSet()) {
				// We got impacted cells
				this.registration.onCellSet(result.getCellSet());
			} else if(null != result.getCellIterator()) {
				/**
				 * We got impacted cells.
				 * Note that we don't do anything with the named set events here because :
				 * - each event is already notified by the {@link INamedSetListener}s of the pass manager.
				 * - no update listener will listen to the top level pass list.
				 * - we do not keep the whole set of events. 
				 */
				this.registration.onCells(rtImpactCalculator.getEpoch(), result.getCellIterator());
			}
		} finally {
			// Inform the registration that the update has been finished.
			try {
				this.registration.afterUpdate();
			} finally {
				if (updateException instanceof AssertionError) {
					UnsafeUtil.throwException(updateException);
				}
			}
		}
	}

	/**
	 * Restarts the registration because this listener cannot calculate an update before this restart.
	 */
	protected void restart() {
		// The flag is set before restarting so concurrent viewUpdated and reset calls return
		// early.
		this.selfStopped = true;
		this.registration.restart();
	}

	/**
	 * Restarts the registration unless this listener has already stopped itself.
	 */
	public void reset(
			final IContinuouslyQueryable activePivot,
			boolean restoreStates,
			final IContinuousQuery<? extends int[], ? extends IContinuousQueryUpdateWithBranches<int[]>> priorQuery
			) {
		synchronized(getUpdateLock()) {
			// Avoids asking the registration to restart twice.
			if(this.selfStopped) {
				// Registration already notified
				return;
			}
			this.registration.restart();
		}
	}
	
	
	/**
	 * @return a new {@link RTUpdateSource} from the updated {@link IEpoch} reference.
	 */
	protected RTUpdateSource createSource(IEpoch updatedEpoch,
			Map<String, IEpoch> previousBranches,
			int[] hierWithNewMembers,
			int[] hierWithRemovedMembers,
			TIntObjectHashMap<IPair<ICellSet, ICellSet>> pivotUpdates,
			IEpoch previousOldestEpoch) {

		// An ordinal of -1 or lower means the cube has no epoch hierarchy; the member arrays then
		// pass through unchanged.
		if(this.cube.getEpochHierarchyOrdinal() > -1) {
			final int epochOrdinal = this.cube.getEpochHierarchyOrdinal();
			final long latestEpoch = this.cube.getVersion().getEpochId();
			if(this.currentEpoch.getId() < latestEpoch) {
				// Each newer epoch is a new member of the epoch hierarchy.
				hierWithNewMembers = add(hierWithNewMembers, epochOrdinal);
			}
			// The oldest epoch moving forward means epoch members were removed.
			if(previousOldestEpoch.getId() < this.cube.getOldestEpoch().getId()) {
				hierWithRemovedMembers = add(hierWithRemovedMembers, epochOrdinal);
				// We don't expect lots of epochs in the cube so recompute precisely the number of epoch
				// Doing something smarter is not worth the effort
				this.epochsCount = MdxCubeUtil.countEpochsBetween(null, null, this.cube);
			} else {
				// Try to guess if some members have been removed (epoch wrap up) but this list won't be necessarily exact.
				final int count = MdxCubeUtil.countEpochsBetween(null, this.currentEpoch, this.cube);
				// Fewer epochs up to the previous current epoch than were counted last time means
				// some were dropped. Example: epochsCount 5, count 4 gives a removed member.
				if(count < this.epochsCount) {
					hierWithRemovedMembers = add(hierWithRemovedMembers, epochOrdinal);
				}
				// When exactly one epoch was added, the total is derived without a recount.
				// Example: current 7, latest 8, count 4 gives epochsCount 5.
				if(this.currentEpoch.getId() + 1 == latestEpoch) {
					this.epochsCount = count + 1;
				} else {
					// We don't expect lots of epochs in the cube so recompute precisely the number of epoch
					// Doing something smarter is not worth the effort
					this.epochsCount = MdxCubeUtil.countEpochsBetween(null, null, this.cube);
				}
			}
		}

		return new RTUpdateSource(updatedEpoch, previousBranches, hierWithNewMembers, hierWithRemovedMembers, pivotUpdates);
	}

	/**
	 * Returns a new sorted array with the value appended, and a one-element array for null.
	 * Example: {2,5} plus 3 gives {2,3,5}. Duplicates are kept.
	 */
	private static int[] add(int[] array, int value) {
		if(null != array) {
			array = Arrays.copyOf(array, array.length + 1);
			array[array.length -1] = value;
			Arrays.sort(array);
			return array;
		} else {
			return new int[]{value};
		}
	}

	/**
	 * @return a map containing branches as key and the latest epoch for each branches.
	 */
	protected static Map<String, IEpoch> getLatestEpochs(IMdxEpochManager epochManager) {
		// Snapshot of the latest epoch per branch, later used as the previous branches of the next
		// update.
		final Set<String> branches = epochManager.getBranches();
		final Map<String, IEpoch> latest = new HashMap<>(branches.size());
		for(String branch : branches) {
			latest.put(branch, epochManager.getLatest(branch));
		}
		return latest;
	}

}
