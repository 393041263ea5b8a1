package com.syvirel.biz.pivot.query.registration.impl;

import com.syvirel.biz.pivot.query.IContinuousQueryUpdateWithBranches;

import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A {@link ARecordingRegistrationAwareListener} that completes the registration: once the registration has
 * validated its result on a version, the recorded updates that this version already contains are discarded, and
 * the following ones are replayed in order, fast-forwarding the result to the latest commit. Each replayed or
 * discarded update is announced first ({@link #beforeUpdateReplay(long, IContinuousQueryUpdateWithBranches)},
 * {@link #onDiscardedUpdate(long, IContinuousQueryUpdateWithBranches)}) so that the listeners this one depends on
 * replay or discard their own recorded updates up to the same event.
 *
 * @param <V> the type of the result of the query
 * @param <U> the type of the updates
 */
public abstract class AFastForwardingRegistrationAwareListener<V, U extends IContinuousQueryUpdateWithBranches<V>>
		extends ARecordingRegistrationAwareListener<V, U> {

	/**
	 * @param registrationState the state of the registration, shared with it
	 */
	protected AFastForwardingRegistrationAwareListener(
			AtomicReference<ACancellableRegistration.RegistrationState> registrationState) {
		super(registrationState);
	}

	/**
	 * Replays the recorded updates after the validated version, then marks the registration
	 * {@link ACancellableRegistration.RegistrationState#REGISTERED registered}, unless it was asked to restart (or
	 * stopped) meanwhile.
	 *
	 * @param eventId the event id (epoch id) of the version on which the registration validated its result
	 */
	public synchronized void replayInitializationUpdates(long eventId) {
		// Only a registration still INITIALIZING moves to REPLAY; in any other state (restart,
		// stopped, already registered) the recorded updates are left as they are.
		if (!registrationState.compareAndSet(
				ACancellableRegistration.RegistrationState.INITIALIZING,
				ACancellableRegistration.RegistrationState.REPLAY)) {
			return;
		}
		final NavigableMap<Long, U> recorded = initializationUpdates;
		if (recorded != null) {
			// The updates that the validated version already contains
			Map.Entry<Long, U> entry;
			// Keys up to the validated event are already in the result: with eventId 10 and
			// updates recorded at 8, 10 and 12, the first two are discarded and 12 is replayed.
			while ((entry = recorded.firstEntry()) != null && entry.getKey() <= eventId) {
				recorded.pollFirstEntry();
				onDiscardedUpdate(entry.getKey(), entry.getValue());
			}
			// The updates that the listeners this one depends on recorded without a matching update here
			if (hasChildUpdatesToReplay()) {
				// Announced with a null update at the validated event so the listeners this one
				// depends on discard their own records up to the same point.
				onDiscardedUpdate(eventId, null);
			}
			// The following updates, in order
			while (registrationState.get() == ACancellableRegistration.RegistrationState.REPLAY
					&& (entry = recorded.pollFirstEntry()) != null) {
				beforeUpdateReplay(entry.getKey(), entry.getValue());
				onViewUpdated(entry.getValue());
			}
		}
		// Records are dropped only when the replay went through; after a restart or stop they stay
		// for the next initialization. An update arriving meanwhile waits on this monitor and
		// then, seeing REGISTERED, is applied after the replayed ones.
		if (registrationState.compareAndSet(
				ACancellableRegistration.RegistrationState.REPLAY,
				ACancellableRegistration.RegistrationState.REGISTERED)) {
			initializationUpdates = null;
		}
	}

	@Override
	public synchronized void viewUpdated(U update) {
		// Announcing the event first lets the listeners this one depends on replay their records
		// up to it before this listener applies the update.
		if (registrationState.get() == ACancellableRegistration.RegistrationState.REGISTERED
				&& hasChildUpdatesToReplay()) {
			// The listeners this one depends on recorded this update before the registration completed
			beforeUpdateReplay(eventId(update), update);
		}
		super.viewUpdated(update);
	}

	/**
	 * @return whether the listeners this one depends on still hold recorded updates
	 */
	protected boolean hasChildUpdatesToReplay() {
		// Listeners without dependencies keep this default and never announce events in
		// viewUpdated.
		return false;
	}

	/**
	 * Called before a recorded update is replayed.
	 *
	 * @param eventId the event id of the update
	 * @param update the update
	 */
	protected abstract void beforeUpdateReplay(long eventId, U update);

	/**
	 * Called when the recorded updates up to an event are discarded, because the validated result contains them.
	 *
	 * @param eventId the event id of the discarded update
	 * @param update the discarded update, <code>null</code> when only the recorded updates of the listeners this
	 *        one depends on are discarded
	 */
	protected abstract void onDiscardedUpdate(long eventId, U update);

}
