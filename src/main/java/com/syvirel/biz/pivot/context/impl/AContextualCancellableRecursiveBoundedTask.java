package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IContext;

/**
 * A contextual and cancellable task over the range <code>[0, size)</code>: the range is split in halves, forked,
 * until the parts are no larger than the threshold; each part is executed with the context of the creator of the
 * task, and the results are merged.
 *
 * @param <T> the type of the result
 */
public abstract class AContextualCancellableRecursiveBoundedTask<T> extends ContextualCancellableRecursiveTask<T> {

	private static final long serialVersionUID = -4470386286302417283L;

	/** The size of the range */
	protected final int size;

	/** The largest part executed without splitting */
	protected final int threshold;

	/**
	 * @param contextToSet the context whose current values the task runs with, may be <code>null</code>
	 * @param size the size of the range
	 * @param threshold the largest part executed without splitting
	 */
	protected AContextualCancellableRecursiveBoundedTask(IContext contextToSet, int size, int threshold) {
		super(contextToSet);
		this.size = size;
		// A threshold below 1 is raised to 1. With 0, a part of size 1 would split into itself
		// forever.
		this.threshold = Math.max(1, threshold);
	}

	/**
	 * Executes a part of the range.
	 *
	 * @param from the start of the part (included)
	 * @param to the end of the part (excluded)
	 * @return the result of the part
	 * @throws Exception if the execution fails
	 */
	public abstract T execute(int from, int to) throws Exception;

	/**
	 * @param left the result of a part
	 * @param right the result of the following part
	 * @return the result of both parts
	 */
	public abstract T merge(T left, T right);

	@Override
	protected T compute() {
		return compute(0, size);
	}

	/**
	 * Executes a part of the range, splitting it if it is larger than the threshold.
	 *
	 * @param from the start of the part (included)
	 * @param to the end of the part (excluded)
	 * @return the result of the part
	 */
	protected T compute(int from, int to) {
		// A size of 0 or less is executed once, as execute(0, size). Checked exceptions are
		// wrapped because compute cannot throw them.
		if (to - from <= threshold) {
			try {
				return execute(from, to);
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		// The unsigned shift keeps the midpoint right even when from + to overflows int. Size 10
		// with threshold 3 gives the parts [0,2), [2,5), [5,7) and [7,10).
		final int mid = (from + to) >>> 1;
		final RangeTask upper = new RangeTask(mid, to);
		// The upper half is forked and the lower half is computed on the current thread.
		upper.fork();
		final T lower;
		try {
			lower = compute(from, mid);
		} catch (RuntimeException | Error e) {
			// If the lower half fails, the forked half is asked to stop before the failure
			// propagates.
			upper.cancel(true);
			throw e;
		}
		// Lower comes first, so merges keep range order; join rethrows a failure of the upper
		// half.
		return merge(lower, upper.join());
	}

	/**
	 * The task executing a part of the range on another thread, with the same context values.
	 */
	protected class RangeTask extends ContextualCancellableRecursiveTask<T> {

		private static final long serialVersionUID = 1L;

		/** Start of the part */
		protected final int from;

		/** End of the part */
		protected final int to;

		/**
		 * @param from start of the part (included)
		 * @param to end of the part (excluded)
		 */
		protected RangeTask(int from, int to) {
			// Reuses the creator's context and snapshot, so every part runs with the creator's
			// values.
			super(AContextualCancellableRecursiveBoundedTask.this.contextToSet,
					AContextualCancellableRecursiveBoundedTask.this.contextSnapshotToSet);
			this.from = from;
			this.to = to;
		}

		@Override
		protected T compute() {
			return AContextualCancellableRecursiveBoundedTask.this.compute(from, to);
		}
	}

}
