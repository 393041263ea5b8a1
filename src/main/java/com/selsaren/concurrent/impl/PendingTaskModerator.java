package com.selsaren.concurrent.impl;

import java.util.ArrayDeque;
import java.util.concurrent.ForkJoinTask;

/**
 * Bounds the number of forked tasks not yet joined: a task is forked while fewer tasks than the
 * limit are pending, and run by the calling thread otherwise. With a limit of 0 every task runs
 * in the calling thread.
 */
public class PendingTaskModerator {

	/** The most tasks pending at once */
	protected final int maxPending;

	/** The forked tasks not yet joined, oldest first */
	protected final ArrayDeque<ForkJoinTask<?>> pending = new ArrayDeque<>();

	/**
	 * @param maxPending the most tasks pending at once
	 */
	public PendingTaskModerator(int maxPending) {
		this.maxPending = maxPending;
	}

	/**
	 * Forks the task if fewer tasks than the limit are pending, or else runs it in the calling
	 * thread. Pending tasks already done are joined first, which rethrows their failure.
	 *
	 * @param task the task
	 */
	public void tryForkOrInvoke(ForkJoinTask<?> task) {
		// Only done tasks at the head are joined. A done task behind one still running stays
		// counted, and its failure is rethrown on a later call.
		while (!pending.isEmpty() && pending.peekFirst().isDone()) {
			pending.pollFirst().join();
		}
		// With a limit of 0 or less this is never true, so every task is invoked.
		if (pending.size() < maxPending) {
			task.fork();
			pending.addLast(task);
		} else {
			// invoke runs the task in this thread and rethrows its failure at once.
			task.invoke();
		}
	}

	/**
	 * Waits for the end of all the pending tasks, rethrowing the first failure.
	 */
	public void joinAll() {
		while (!pending.isEmpty()) {
			pending.pollFirst().join();
		}
	}
}
