package com.selsaren.concurrent.impl;

/**
 * Work on the range [0, {@link #getSize()}) that can be split: each part is executed on its own,
 * and the results of the parts are merged. A part is not split further once it holds at most
 * {@link #getThreshold()} elements.
 *
 * @param <T> type of the result
 */
public abstract class BoundedTask<T> {

	/**
	 * @return the size of the range
	 */
	public abstract int getSize();

	/**
	 * @return the largest part that is not split further, at least 1
	 */
	public abstract int getThreshold();

	/**
	 * Executes a part of the range.
	 *
	 * @param from start of the part, included
	 * @param to end of the part, excluded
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
}
