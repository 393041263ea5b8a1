package com.syvirel.biz.pivot.context.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableForkJoinTask;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A {@link CancellableForkJoinTask} that runs with the context values of the thread that created it: the values
 * are captured when the task is created, set on the thread that runs the task, and the values that thread had are
 * put back afterwards.
 *
 * @param <V> the type of the result
 */
public abstract class ContextualCancellableForkJoinTask<V> extends CancellableForkJoinTask<V> {

	private static final long serialVersionUID = 2716322380964606802L;

	/** The context to set, <code>null</code> to run without changing any context */
	protected final IContext contextToSet;

	/** The values to set on the context */
	protected final IContextSnapshot contextSnapshotToSet;

	/** The values that the running thread had before {@link #setContext()} (one per nested call) */
	protected final transient Deque<IContextSnapshot> previousSnapshots = new ArrayDeque<>(1);

	/**
	 * @param contextToSet the context whose current values the task runs with, may be <code>null</code>
	 */
	protected ContextualCancellableForkJoinTask(IContext contextToSet) {
		// Captures the values of the creating thread now; the task may run on another thread.
		this(contextToSet, contextToSet == null ? null : contextToSet.getAllUser());
	}

	/**
	 * @param contextToSet the context to set, may be <code>null</code>
	 * @param contextSnapshotToSet the values that the task runs with
	 */
	protected ContextualCancellableForkJoinTask(IContext contextToSet, IContextSnapshot contextSnapshotToSet) {
		super();
		this.contextToSet = contextToSet;
		this.contextSnapshotToSet = contextSnapshotToSet;
	}

	@Override
	protected boolean exec() {
		// Set before super.exec and put back in finally, so the worker thread gets its own values
		// back even when the task fails.
		setContext();
		try {
			return super.exec();
		} finally {
			restoreContext();
		}
	}

	/**
	 * Sets the values of the task on the current thread, saving the values it had.
	 */
	protected synchronized void setContext() {
		if (contextToSet != null) {
			// The thread's current values are pushed so each nested run on the same thread
			// restores the level below it.
			previousSnapshots.push(contextToSet.getAllUser());
			ContextUtils.restoreContext(contextToSet, contextSnapshotToSet);
		}
	}

	/**
	 * Puts back the values that the current thread had before {@link #setContext()}.
	 */
	protected synchronized void restoreContext() {
		// Nothing is popped when setContext saved nothing, for example when the context is null.
		if (contextToSet != null && !previousSnapshots.isEmpty()) {
			ContextUtils.restoreContext(contextToSet, previousSnapshots.pop());
		}
	}

}
