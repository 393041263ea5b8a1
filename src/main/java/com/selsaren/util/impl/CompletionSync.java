package com.selsaren.util.impl;

import com.selsaren.concurrent.cancellable.ICancellableTask;

import java.util.concurrent.CountedCompleter;

/**
 * A completer with no work of its own: the asynchronous tasks that get it as their completer add
 * themselves to its pending count and complete it when they are done. The caller that started
 * them calls {@link #tryComplete()} once they are all started. Cancelling it (through its
 * {@link java.util.concurrent.Future} side) interrupts the cancellable tasks started under it.
 */
public class CompletionSync extends CountedCompleter<Void> implements ICancellableTask {

	/** Serial UID */
	private static final long serialVersionUID = 1L;

	/** Creates a synchronization point with no pending task. */
	public CompletionSync() {
		// Starts with a pending count of 0 and no completer of its own.
		super();
	}

	/** Nothing to compute: this completer only gathers the completions of other tasks. */
	@Override
	public void compute() {
		// With 3 tasks each adding 1, the pending count is 3. The caller's call brings it to 2,
		// and the third task to finish finds 0 and completes the sync. Calling before all tasks
		// are started could complete it early.
		tryComplete();
	}

	@Override
	public boolean isInterrupted() {
		// The cancellable tasks poll this, so cancelling the sync stops them.
		return isCancelled();
	}
}
