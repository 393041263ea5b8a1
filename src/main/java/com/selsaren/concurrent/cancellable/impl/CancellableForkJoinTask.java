package com.selsaren.concurrent.cancellable.impl;

import com.selsaren.concurrent.cancellable.ICancellableTask;

import java.util.concurrent.ForkJoinTask;

/**
 * Fork join task that can be cancelled, with the task it was created under: while it runs, it is
 * the current task of its thread (see {@link CancellationUtils}), and it stops at once if it or
 * one of the tasks it was created under was cancelled.
 *
 * @param <V> type of the result
 */
public abstract class CancellableForkJoinTask<V> extends ForkJoinTask<V> implements ICancellableTask {

	/** Serial UID */
	private static final long serialVersionUID = 1L;

	/** The task this one was created under (the current task of the creating thread), or null */
	protected final ICancellableTask previousTask;

	/**
	 * Creates a task under the current task of the calling thread.
	 */
	protected CancellableForkJoinTask() {
		// The parent is captured when the task is created, on the creating thread, not when it
		// runs.
		this(CancellationUtils.getCurrentInterruptor());
	}

	/**
	 * @param interruptor the task this one is created under, or null
	 */
	protected CancellableForkJoinTask(ICancellableTask interruptor) {
		this.previousTask = interruptor;
	}

	@Override
	public boolean isInterrupted() {
		// Walks up the chain of creators, so cancelling any ancestor stops this task too.
		return isCancelled() || (null != previousTask && previousTask.isInterrupted());
	}

	/**
	 * Runs {@link #executeTask()} as the current task of the thread, once checked that the task
	 * was not cancelled.
	 */
	@Override
	protected boolean exec() {
		// Set before the check, so checkCurrentInterruption sees this task and the tasks created
		// in executeTask run under it.
		final ICancellableTask previous = CancellationUtils.setCurrentTask(this);
		try {
			// A task cancelled before it starts throws CancellationException without doing any
			// work.
			CancellationUtils.checkCurrentInterruption();
			return executeTask();
		} finally {
			// Restored in finally, so the thread gets back its outer task even when the work
			// throws.
			CancellationUtils.setCurrentTask(previous);
		}
	}

	/**
	 * The work of the task.
	 *
	 * @return true if the task is complete, false if it will be completed later
	 */
	protected abstract boolean executeTask();
}
