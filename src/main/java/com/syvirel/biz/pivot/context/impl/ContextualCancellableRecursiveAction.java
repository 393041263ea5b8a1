package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;

/**
 * A contextual and cancellable task without result.
 *
 * @see ContextualCancellableForkJoinTask
 */
public abstract class ContextualCancellableRecursiveAction extends ContextualCancellableForkJoinTask<Void> {

	private static final long serialVersionUID = 5022000969950426530L;

	/**
	 * @param contextToSet the context whose current values the task runs with, may be <code>null</code>
	 */
	protected ContextualCancellableRecursiveAction(IContext contextToSet) {
		super(contextToSet);
	}

	/**
	 * @param contextToSet the context to set, may be <code>null</code>
	 * @param contextSnapshotToSet the values that the task runs with
	 */
	protected ContextualCancellableRecursiveAction(IContext contextToSet, IContextSnapshot contextSnapshotToSet) {
		super(contextToSet, contextSnapshotToSet);
	}

	/**
	 * The work of the task, run with the context set.
	 */
	protected abstract void compute();

	@Override
	protected boolean executeTask() {
		// Returning true reports the task as done once compute returns. An action has no result to
		// store.
		compute();
		return true;
	}

	@Override
	public Void getRawResult() {
		// Always null: a Void task has no result, and setRawResult discards whatever it is given.
		return null;
	}

	@Override
	protected void setRawResult(Void value) {
		// No result
	}

}
