package com.syvirel.biz.pivot.query.registration.impl;

import com.syvirel.biz.pivot.query.IVersionedContinuousQueryUpdate;
import com.syvirel.fwk.query.IContinuousQuery;

import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Listener of a continuous query that follows the state of its registration: while the registration
 * {@link ACancellableRegistration.RegistrationState#INITIALIZING initializes} or
 * {@link ACancellableRegistration.RegistrationState#REPLAY replays}, the updates it receives are recorded, by event
 * id (the epoch id of the version of the update); once the registration is
 * {@link ACancellableRegistration.RegistrationState#REGISTERED registered}, they are applied as they come; in the
 * other states they are ignored.
 *
 * @param <V> the type of the result of the query
 * @param <U> the type of the updates
 */
public abstract class ARecordingRegistrationAwareListener<V, U extends IVersionedContinuousQueryUpdate<V>> {

	/** The state of the registration, shared with it */
	protected final AtomicReference<ACancellableRegistration.RegistrationState> registrationState;

	/** The updates recorded during the initialization, by event id; <code>null</code> once they were handled */
	protected volatile NavigableMap<Long, U> initializationUpdates = new ConcurrentSkipListMap<>();

	/** The continuous query this listener is registered on, <code>null</code> if none */
	protected volatile IContinuousQuery<? extends V, ? extends U> continuousQuery;

	/**
	 * @param registrationState the state of the registration, shared with it
	 */
	protected ARecordingRegistrationAwareListener(
			AtomicReference<ACancellableRegistration.RegistrationState> registrationState) {
		this.registrationState = registrationState;
	}

	/**
	 * @return the state of the registration, shared with it
	 */
	public AtomicReference<ACancellableRegistration.RegistrationState> getRegistrationState() {
		return registrationState;
	}

	/**
	 * Called by the cube when this listener is registered on a continuous query.
	 *
	 * @param query the continuous query
	 */
	public void registration(IContinuousQuery<? extends V, ? extends U> query) {
		this.continuousQuery = query;
	}

	/**
	 * Called by the cube when this listener is removed from a continuous query.
	 *
	 * @param query the continuous query
	 */
	public void deregistration(IContinuousQuery<? extends V, ? extends U> query) {
		// Cleared only for the query held, so a late deregistration from an older query does not
		// drop a newer registration.
		if (this.continuousQuery == query) {
			this.continuousQuery = null;
		}
	}

	/**
	 * Called by the cube with each update of the continuous query: recorded, applied or ignored depending on the
	 * state of the registration.
	 *
	 * @param update the update
	 */
	public synchronized void viewUpdated(U update) {
		// The state is read once so that one update goes through exactly one branch even if the
		// state changes meanwhile.
		final ACancellableRegistration.RegistrationState state = registrationState.get();
		if (state == ACancellableRegistration.RegistrationState.INITIALIZING
				|| state == ACancellableRegistration.RegistrationState.REPLAY) {
			record(update);
		} else if (state == ACancellableRegistration.RegistrationState.REGISTERED) {
			// Updates recorded but never replayed are applied first, oldest first, so the new
			// update does not overtake them.
			if (hasUpdatesToReplay()) {
				handleMissedInitializationUpdates();
			}
			// Cleared once registered, so later updates are no longer recorded or replayed.
			initializationUpdates = null;
			onViewUpdated(update);
		}
	}

	/**
	 * Records an update received during the initialization.
	 *
	 * @param update the update
	 */
	protected void record(U update) {
		// Null means a previous initialization already handled its records; recording again after
		// a restart starts a fresh map.
		NavigableMap<Long, U> recorded = initializationUpdates;
		if (recorded == null) {
			// The registration is initialized again
			recorded = new ConcurrentSkipListMap<>();
			initializationUpdates = recorded;
		}
		// Keyed by epoch id: a second update with the same epoch id replaces the first.
		recorded.put(eventId(update), update);
	}

	/**
	 * @param update an update
	 * @return its event id: the epoch id of its version
	 */
	protected long eventId(U update) {
		return update.getVersion().getEpochId();
	}

	/**
	 * @return whether updates recorded during the initialization were not handled yet
	 */
	public boolean hasUpdatesToReplay() {
		final NavigableMap<Long, U> recorded = initializationUpdates;
		// Read through a local copy because another thread may set the field to null between the
		// check and the use.
		return recorded != null && !recorded.isEmpty();
	}

	/**
	 * Applies, oldest first, the recorded updates still there once the registration is registered.
	 */
	protected synchronized void handleMissedInitializationUpdates() {
		final NavigableMap<Long, U> recorded = initializationUpdates;
		if (recorded == null) {
			return;
		}
		Map.Entry<Long, U> entry;
		// Polled in ascending key order, which is epoch order, and removed as they go so none is
		// applied twice.
		while ((entry = recorded.pollFirstEntry()) != null) {
			onViewUpdated(entry.getValue());
		}
	}

	/**
	 * Applies an update.
	 *
	 * @param update the update
	 */
	protected abstract void onViewUpdated(U update);

}
