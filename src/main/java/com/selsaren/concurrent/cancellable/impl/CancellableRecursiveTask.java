package com.selsaren.concurrent.cancellable.impl;

import com.selsaren.concurrent.cancellable.ICancellableTask;

/**
 * Cancellable task whose result is computed by {@link #compute()}.
 *
 * @param <T> type of the result
 */
public abstract class CancellableRecursiveTask<T> extends CancellableForkJoinTask<T> {

	/** Serial UID */
	private static final long serialVersionUID = 1L;

	/** The result */
	protected T result;

	/**
	 * Creates a task under the current task of the calling thread.
	 */
	protected CancellableRecursiveTask() {
		super();
	}

	/**
	 * @param interruptor the task this one is created under, or null
	 */
	protected CancellableRecursiveTask(ICancellableTask interruptor) {
		super(interruptor);
	}

	/**
	 * @return the result of the task
	 */
	protected abstract T compute();

	@Override
	protected boolean executeTask() {
		// Stored so that invoke and join return it through getRawResult.
		result = compute();
		return true;
	}

	@Override
	public T getRawResult() {
		return result;
	}

	@Override
	protected void setRawResult(T value) {
		// Lets ForkJoinTask set the result itself, for example through complete.
		result = value;
	}
}
