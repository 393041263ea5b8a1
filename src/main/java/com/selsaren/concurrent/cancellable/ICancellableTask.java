package com.selsaren.concurrent.cancellable;

/**
 * A task that can be cancelled. A task started under another one (its interruptor) is
 * interrupted as soon as that one is.
 */
public interface ICancellableTask {

	/**
	 * @return true if this task, or a task it was started under, was cancelled
	 */
	boolean isInterrupted();
}
