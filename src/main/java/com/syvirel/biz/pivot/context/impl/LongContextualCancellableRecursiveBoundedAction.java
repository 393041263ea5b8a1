package com.syvirel.biz.pivot.context.impl;

import com.selsaren.concurrent.impl.LongBoundedAction;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;

/**
 * Runs a {@link LongBoundedAction} as a contextual and cancellable task: its range is split in halves, forked,
 * until the parts are no larger than its threshold, and every part is run with the context values of the creator
 * of this task.
 */
public class LongContextualCancellableRecursiveBoundedAction extends ContextualCancellableRecursiveAction {

	private static final long serialVersionUID = -1937640318325618208L;

	/** The action */
	protected final transient LongBoundedAction action;

	/** Start of the part of this task */
	protected final long from;

	/** End of the part of this task */
	protected final long to;

	/**
	 * @param contextToSet the context whose current values the action runs with, may be <code>null</code>
	 * @param action the action, run over its whole range
	 */
	public LongContextualCancellableRecursiveBoundedAction(IContext contextToSet, LongBoundedAction action) {
		super(contextToSet);
		this.action = action;
		this.from = 0L;
		// The whole range is [0, size).
		this.to = action.getSize();
	}

	/**
	 * Constructor of the task of a part of the range.
	 *
	 * @param contextToSet the context to set, may be <code>null</code>
	 * @param contextSnapshotToSet the values that the task runs with
	 * @param action the action
	 * @param from start of the part (included)
	 * @param to end of the part (excluded)
	 */
	protected LongContextualCancellableRecursiveBoundedAction(
			IContext contextToSet,
			IContextSnapshot contextSnapshotToSet,
			LongBoundedAction action,
			long from,
			long to) {
		super(contextToSet, contextSnapshotToSet);
		this.action = action;
		this.from = from;
		this.to = to;
	}

	@Override
	protected void compute() {
		compute(from, to);
	}

	/**
	 * Runs a part of the range, splitting it if it is larger than the threshold of the action.
	 *
	 * @param from start of the part (included)
	 * @param to end of the part (excluded)
	 */
	protected void compute(long from, long to) {
		// Parts no larger than the threshold run directly. With range 0..10 and threshold 3, the
		// range splits into 0..5 and 5..10, then into 0..2, 2..5, 5..7 and 7..10.
		if (to - from <= action.getThreshold()) {
			try {
				action.run(from, to);
			} catch (RuntimeException e) {
				// Checked exceptions are wrapped because compute cannot declare them; unchecked
				// ones pass through unchanged.
				throw e;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return;
		}
		// For non-negative bounds, the unsigned shift gives the right midpoint even when from + to
		// exceeds Long.MAX_VALUE.
		final long mid = (from + to) >>> 1;
		final LongContextualCancellableRecursiveBoundedAction upper =
				new LongContextualCancellableRecursiveBoundedAction(contextToSet, contextSnapshotToSet, action, mid, to);
		upper.fork();
		try {
			// The lower half recurses on this thread while the upper half may run elsewhere.
			compute(from, mid);
		} catch (RuntimeException | Error e) {
			// When the lower half fails, the upper half is cancelled before rethrowing, so it does
			// not keep working for a failed run.
			upper.cancel(true);
			throw e;
		}
		// Waits for the upper half; join rethrows its failure.
		upper.join();
	}

}
