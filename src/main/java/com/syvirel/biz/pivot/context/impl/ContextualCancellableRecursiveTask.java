package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;

/**
 * A contextual and cancellable task computing a result.
 *
 * @param <T> the type of the result
 * @see ContextualCancellableForkJoinTask
 */
public abstract class ContextualCancellableRecursiveTask<T> extends ContextualCancellableForkJoinTask<T> {

	private static final long serialVersionUID = -8443400346373312302L;

	/** The result */
	protected T result;

	/**
	 * @param contextToSet the context whose current values the task runs with, may be <code>null</code>
	 */
	protected ContextualCancellableRecursiveTask(IContext contextToSet) {
		super(contextToSet);
	}

	/**
	 * @param contextToSet the context to set, may be <code>null</code>
	 * @param contextSnapshotToSet the values that the task runs with
	 */
	protected ContextualCancellableRecursiveTask(IContext contextToSet, IContextSnapshot contextSnapshotToSet) {
		super(contextToSet, contextSnapshotToSet);
	}

	/**
	 * The work of the task, run with the context set.
	 *
	 * @return the result
	 */
	protected abstract T compute();

	@Override
	protected boolean executeTask() {
		// The result is stored before returning true, so getRawResult, and therefore join, sees it
		// once the task completes.
		result = compute();
		return true;
	}

	@Override
	public T getRawResult() {
		return result;
	}

	@Override
	protected void setRawResult(T value) {
		// Lets the fork/join framework set the result directly, as complete(value) does, without
		// running compute.
		result = value;
	}

}
