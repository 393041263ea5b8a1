package com.selsaren.concurrent.cancellable.impl;

import com.selsaren.concurrent.impl.BoundedTask;

/**
 * Cancellable task that executes a {@link BoundedTask} on a range: a range larger than the
 * threshold is split in halves, the upper half forked and the lower half run by the current
 * thread, and their results merged.
 *
 * @param <T> type of the result
 */
public class CancellableRecursiveBoundedTask<T> extends CancellableRecursiveTask<T> {

	/** Serial UID */
	private static final long serialVersionUID = 1L;

	/** The work */
	protected final BoundedTask<T> task;

	/** Start of the range, included */
	protected final int from;

	/** End of the range, excluded */
	protected final int to;

	/**
	 * @param task the work, executed on its whole range
	 */
	public CancellableRecursiveBoundedTask(BoundedTask<T> task) {
		this(task, 0, task.getSize());
	}

	/**
	 * @param task the work
	 * @param from start of the range, included
	 * @param to end of the range, excluded
	 */
	public CancellableRecursiveBoundedTask(BoundedTask<T> task, int from, int to) {
		this.task = task;
		this.from = from;
		this.to = to;
	}

	/**
	 * Executes the work on its whole range, with the current thread and, inside a fork join pool,
	 * the workers of that pool (or else the common pool).
	 *
	 * @param task the work
	 * @param <T> type of the result
	 * @return the merged result
	 */
	public static <T> T execute(BoundedTask<T> task) {
		return new CancellableRecursiveBoundedTask<T>(task).invoke();
	}

	@Override
	protected T compute() {
		// A threshold below 1 counts as 1, so splitting always ends. An empty range still calls
		// execute once, with from equal to to.
		if (to - from <= Math.max(1, task.getThreshold())) {
			try {
				return task.execute(from, to);
			} catch (RuntimeException e) {
				// Unchecked exceptions pass through as they are. Checked ones are wrapped, because
				// compute cannot throw them.
				throw e;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		// The unsigned shift keeps mid correct even if from + to overflows int. For example, [0,
		// 10) splits into [0, 5) and [5, 10).
		final int mid = (from + to) >>> 1;
		// Created while this task is the current one, so the subtask is cancelled with it.
		final CancellableRecursiveBoundedTask<T> upper = createSubTask(mid, to);
		upper.fork();
		final T lower;
		try {
			lower = createSubTask(from, mid).invoke();
		} catch (RuntimeException | Error e) {
			// Once the lower half has failed, the upper half is cancelled so it does no needless
			// work, and the failure goes on up.
			upper.cancel(true);
			throw e;
		}
		// The lower result is passed first, so merge always gets the parts in range order.
		return task.merge(lower, upper.join());
	}

	/**
	 * @param from start of the part, included
	 * @param to end of the part, excluded
	 * @return the task executing the work on that part
	 */
	protected CancellableRecursiveBoundedTask<T> createSubTask(int from, int to) {
		return new CancellableRecursiveBoundedTask<T>(task, from, to);
	}
}
