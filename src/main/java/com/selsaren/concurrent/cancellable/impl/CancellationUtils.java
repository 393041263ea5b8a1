package com.selsaren.concurrent.cancellable.impl;

import com.selsaren.concurrent.cancellable.ICancellableTask;
import com.selsaren.util.impl.InterruptionUtil;

import java.util.concurrent.CancellationException;

/**
 * Keeps, for each thread, the cancellable task it is running, so that the work done by that task
 * can check whether it was cancelled, and the tasks it starts can be cancelled with it.
 */
public class CancellationUtils {

	/** The cancellable task run by each thread */
	private static final ThreadLocal<ICancellableTask> currentTask = new ThreadLocal<>();

	/** Utility class */
	protected CancellationUtils() {
	}

	/**
	 * @return the cancellable task run by the current thread, or null: the task under which the
	 *         tasks created now run
	 */
	public static ICancellableTask getCurrentInterruptor() {
		// Null when the thread runs no cancellable task, and then new tasks have no parent.
		return currentTask.get();
	}

	/**
	 * Sets the cancellable task run by the current thread. A task sets itself when it starts and
	 * restores the previous one when it ends.
	 *
	 * @param task the task, or null
	 * @return the task the current thread was running before
	 */
	public static ICancellableTask setCurrentTask(ICancellableTask task) {
		final ICancellableTask previous = currentTask.get();
		if (task == null) {
			// Removing the entry, instead of storing null, leaves no value behind on threads that
			// run no task.
			currentTask.remove();
		} else {
			currentTask.set(task);
		}
		return previous;
	}

	/**
	 * Throws if the current thread was interrupted, or if the cancellable task it runs was
	 * cancelled.
	 *
	 * @throws CancellationException if the current work must stop
	 */
	public static void checkCurrentInterruption() {
		// Checks the thread's own interruption first, then the chain of tasks.
		InterruptionUtil.checkInterruption();
		final ICancellableTask task = currentTask.get();
		// isInterrupted walks the chain of creators, so cancelling any outer task stops this work
		// too.
		if (task != null && task.isInterrupted()) {
			throw new CancellationException("The task was cancelled: " + task);
		}
	}
}
