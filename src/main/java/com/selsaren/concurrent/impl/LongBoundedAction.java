package com.selsaren.concurrent.impl;

/**
 * Work with no result on a range [0, size) of longs that can be split: each part is executed on
 * its own. A part is not split further once it holds at most the threshold of elements.
 */
public abstract class LongBoundedAction {

	/** Size of the range */
	protected final long size;

	/** Largest part that is not split further */
	protected final long threshold;

	/**
	 * @param size size of the range
	 * @param threshold largest part that is not split further, at least 1
	 */
	protected LongBoundedAction(long size, long threshold) {
		this.size = size;
		// A threshold of 0 or less becomes 1, so a part of one element is never split and
		// splitting always ends.
		this.threshold = Math.max(1L, threshold);
	}

	/**
	 * @return the size of the range
	 */
	public long getSize() {
		return size;
	}

	/**
	 * @return the largest part that is not split further
	 */
	public long getThreshold() {
		return threshold;
	}

	/**
	 * Runs a part of the range: the entry point of the tasks that split the action.
	 *
	 * @param from start of the part, included
	 * @param to end of the part, excluded
	 * @throws Exception if the execution fails
	 */
	public void run(long from, long to) throws Exception {
		// Not final: a subclass can override it to wrap the execution of every part.
		execute(from, to);
	}

	/**
	 * Executes a part of the range.
	 *
	 * @param from start of the part, included
	 * @param to end of the part, excluded
	 * @throws Exception if the execution fails
	 */
	protected abstract void execute(long from, long to) throws Exception;
}
