package com.selsaren.concurrent.impl;

/**
 * Work with no result on the range [0, {@link #getSize()}) that can be split: each part is
 * executed on its own. A part is not split further once it holds at most {@link #getThreshold()}
 * elements.
 */
public abstract class BoundedAction {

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
	 * @throws Exception if the execution fails
	 */
	public abstract void execute(int from, int to) throws Exception;
}
