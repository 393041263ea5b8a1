package com.syvirel.biz.pivot.context.impl;

import com.selsaren.concurrent.impl.BoundedTask;
import com.syvirel.biz.pivot.context.IContext;

/**
 * Runs a {@link BoundedTask} as a contextual and cancellable task: every part of its range is executed with the
 * context values of the creator of the wrapper.
 *
 * @param <T> the type of the result
 */
public class ContextualCancellableRecursiveBoundedTaskWrapper<T> extends AContextualCancellableRecursiveBoundedTask<T> {

	private static final long serialVersionUID = 6050713370557961454L;

	/** The wrapped task */
	protected final transient BoundedTask<T> task;

	/**
	 * @param contextToSet the context whose current values the task runs with, may be <code>null</code>
	 * @param task the wrapped task
	 */
	public ContextualCancellableRecursiveBoundedTaskWrapper(IContext contextToSet, BoundedTask<T> task) {
		// Size and threshold are read once here. Later changes to the wrapped task do not change
		// how the range is split.
		super(contextToSet, task.getSize(), task.getThreshold());
		this.task = task;
	}

	@Override
	public T execute(int from, int to) throws Exception {
		// Runs with this wrapper's context values set; the wrapped task sees only the bounds of
		// its part.
		return task.execute(from, to);
	}

	@Override
	public T merge(T left, T right) {
		return task.merge(left, right);
	}

}
