package com.syvirel.pivot.mdx.realtime.impl;

import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.query.IGetAggregatesContinuousQueryListener;
import com.syvirel.biz.pivot.query.IVersionedContinuousQueryUpdate;
import com.syvirel.biz.pivot.query.registration.impl.ACancellableRegistration;
import com.syvirel.biz.pivot.query.registration.impl.ARecordingRegistrationAwareListener;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Listener of continuous query execution. It's purpose is to detect updates and
 * provide facilities to probe the last updated cell set
 */
class PivotListener extends ARecordingRegistrationAwareListener<ICellSet, IVersionedContinuousQueryUpdate<ICellSet>>
		implements IGetAggregatesContinuousQueryListener {

	/**
	 * Whether registering a dependency for a cell that was not collected should
	 * fail.
	 */
	protected static final boolean FAIL_IF_NOT_COLLECTED = false;

	/** Store the last result of query. GuardedBy("this") */
	protected volatile IPair<ICellSet, ICellSet> lastUpdate;

	/** Indicates whether events were missed since the last collected update */
	protected volatile boolean missedEvents;

	/**
	 * Unique id to attribute on created dependencies for queries registered for
	 * this listener
	 */
	protected final int dependencyId;

	public PivotListener(int dependencyId, AtomicReference<ACancellableRegistration.RegistrationState> registrationState) {
		super(registrationState);
		this.lastUpdate = null;
		this.missedEvents = false;

		this.dependencyId = dependencyId;
	}

	/**
	 * Get the unique identifier of this listener. Dependency Id are equal for
	 * queries registered by the same listener
	 * 
	 * @return the dependency id
	 */
	public int getDependencyId() {
		return dependencyId;
	}

	/**
	 * Gets the last collected update and clears it
	 * @return  pair of added and removed cell sets, or null if there is none
	 */
	public synchronized IPair<ICellSet, ICellSet> collectLastUpdate() {
		// Both fields are cleared under the lock, so an update arriving right after collection
		// counts as new, not as missed.
		IPair<ICellSet, ICellSet> tmp = lastUpdate;
		lastUpdate = null;
		missedEvents = false;
		return tmp;
	}

	/**
	 * Indicates whether some events were missed since the last collected
	 * update.
	 */
	public boolean getMissedEvents() {
		return this.missedEvents;
	}

	@Override
	protected synchronized void onViewUpdated(IVersionedContinuousQueryUpdate<ICellSet> update) {
		// An uncollected update is about to be overwritten, so the collector would lose it.
		if (null != lastUpdate) {
			missedEvents = true;
		}

		// Only the added and removed cell sets are kept.
		lastUpdate = new Pair<ICellSet, ICellSet>(update.getAdded(), update.getRemoved());
	}

	protected synchronized void handleMissedInitializationUpdates() {
		Map.Entry<Long, IVersionedContinuousQueryUpdate<ICellSet>> updateEntry;
		// Buffered initialisation updates are applied oldest first, through the same path as live
		// updates, so overwritten ones set missedEvents.
		while((updateEntry = initializationUpdates.pollFirstEntry()) != null) {
			onViewUpdated(updateEntry.getValue());
		}
	}

	@Override
	public boolean hasUpdatesToReplay() {
		return super.hasUpdatesToReplay();
	}
	
	protected synchronized void replayInitializationUpdates(long eventId) {
		NavigableMap<Long, IVersionedContinuousQueryUpdate<ICellSet>> initializationUpdates = this.initializationUpdates;
		if (initializationUpdates == null) {
			// When this happens, the initialization has already been performed
			// Calling this is a case of race.
			return;
		}

		// Entries up to and including eventId are applied in key order. The first later entry and
		// everything after it stay buffered.
		while (!initializationUpdates.isEmpty()) {
			Map.Entry<Long, IVersionedContinuousQueryUpdate<ICellSet>> updateEntry = initializationUpdates.firstEntry();
			long updateEventId = updateEntry.getKey();
			if (updateEventId > eventId) {
				// We reached a non-discarded event
				return;
			}

			initializationUpdates.pollFirstEntry();
			onViewUpdated(updateEntry.getValue());
		}
	}

	protected synchronized void discardInitializationUpdates(long eventId) {
		NavigableMap<Long, IVersionedContinuousQueryUpdate<ICellSet>> initializationUpdates = this.initializationUpdates;
		if (initializationUpdates == null) {
			// When this happens, the initialization has already been performed
			// Calling this is a case of race.
			return;
		}

		// Same bound as replayInitializationUpdates, but the entries are dropped without being
		// applied.
		while (!initializationUpdates.isEmpty()) {
			Map.Entry<Long, IVersionedContinuousQueryUpdate<ICellSet>> updateEntry = initializationUpdates.firstEntry();
			long updateEventId = updateEntry.getKey();
			if (updateEventId > eventId) {
				// We reached a non-discarded event
				return;
			}

			initializationUpdates.pollFirstEntry();
		}
	}
	
}
