package com.syvirel.biz.pivot.query.registration.impl;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base of the registrations of continuous queries that can be started once and cancelled.
 */
public abstract class ACancellableRegistration {

	/**
	 * The life cycle of a registration, shared with its listeners.
	 * <p>
	 * A registration is {@link #INITIALIZING} while it computes its initial result and registers its continuous
	 * queries (its listeners record the updates they receive), in {@link #REPLAY} while its listeners replay the
	 * recorded updates, then {@link #REGISTERED} (the listeners apply the updates as they come). {@link #RESTART}
	 * marks a registration that must start again, {@link #STOPPED} a cancelled one, {@link #MISSED_EVENT} one that
	 * lost updates and cannot follow the cube anymore.
	 */
	public enum RegistrationState {
		/** Computing the initial result and registering: updates are recorded */
		INITIALIZING,
		/** Replaying the recorded updates */
		REPLAY,
		/** Registered: updates are applied as they come */
		REGISTERED,
		/** The registration must start again */
		RESTART,
		/** Cancelled: updates are ignored */
		STOPPED,
		/** Updates were lost: updates are ignored */
		MISSED_EVENT
	}

	/** Set once the registration is cancelled */
	protected final AtomicBoolean cancelled = new AtomicBoolean(false);

	/**
	 * Starts the registration.
	 */
	public abstract void start();

	/**
	 * Cancels the registration: it will not be (re)started anymore.
	 */
	public void cancel() {
		// One-way: nothing resets the flag, so a cancelled registration is never started or
		// attempted again. It is atomic because the asynchronous attempts read it from another
		// thread.
		cancelled.set(true);
	}

	/**
	 * @return whether the registration was cancelled
	 */
	public boolean isCancelled() {
		return cancelled.get();
	}

}
