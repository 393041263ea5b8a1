package com.selsaren.concurrent.cancellable.impl;

import com.selsaren.concurrent.impl.BoundedAction;

/**
 * Cancellable task that executes a {@link BoundedAction} on a range: a range larger than the
 * threshold is split in halves, the upper half forked and the lower half run by the current
 * thread.
 */
public class CancellableRecursiveBoundedAction extends CancellableForkJoinTask<Void> {

	/** Serial UID */
	private static final long serialVersionUID = 1L;

	/** The work */
	protected final BoundedAction action;

	/** Start of the range, included */
	protected final int from;

	/** End of the range, excluded */
	protected final int to;

	/**
	 * @param action the work, executed on its whole range
	 */
	public CancellableRecursiveBoundedAction(BoundedAction action) {
		// The whole range is [0, getSize()).
		this(action, 0, action.getSize());
	}

	/**
	 * @param action the work
	 * @param from start of the range, included
	 * @param to end of the range, excluded
	 */
	public CancellableRecursiveBoundedAction(BoundedAction action, int from, int to) {
		this.action = action;
		this.from = from;
		this.to = to;
	}

	/**
	 * Executes the work on its whole range and waits for its end, with the current thread and,
	 * inside a fork join pool, the workers of that pool (or else the common pool).
	 *
	 * @param action the work
	 */
	public static void execute(BoundedAction action) {
		new CancellableRecursiveBoundedAction(action).invoke();
	}

	@Override
	protected boolean executeTask() {
		// A threshold below 1 counts as 1, so splitting always ends. An empty range still calls
		// execute once, with from equal to to.
		if (to - from <= Math.max(1, action.getThreshold())) {
			try {
				action.execute(from, to);
			} catch (RuntimeException e) {
				// Unchecked exceptions pass through as they are. Checked ones are wrapped, because
				// exec cannot throw them.
				throw e;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return true;
		}
		// The unsigned shift keeps mid correct even if from + to overflows int. For example, [0,
		// 10) splits into [0, 5) and [5, 10).
		final int mid = (from + to) >>> 1;
		// Subtasks are created while this task is the current one, so they run under it and are
		// cancelled with it.
		final CancellableRecursiveBoundedAction upper = createSubTask(mid, to);
		upper.fork();
		try {
			createSubTask(from, mid).invoke();
		} catch (RuntimeException | Error e) {
			// Once the lower half has failed, the upper half is cancelled so it does no needless
			// work, and the failure goes on up.
			upper.cancel(true);
			throw e;
		}
		// Waits for the upper half and rethrows its failure, if any.
		upper.join();
		return true;
	}

	/**
	 * @param from start of the part, included
	 * @param to end of the part, excluded
	 * @return the task executing the work on that part
	 */
	protected CancellableRecursiveBoundedAction createSubTask(int from, int to) {
		return new CancellableRecursiveBoundedAction(action, from, to);
	}

	@Override
	public Void getRawResult() {
		return null;
	}

	@Override
	protected void setRawResult(Void value) {
		// no result
	}
}
