package com.syvirel.fwk;

/**
 * A mutable pair of two values, a left one and a right one.
 *
 * @param <L> the type of the left value
 * @param <R> the type of the right value
 */
public interface IPair<L, R> extends Cloneable {

	/**
	 * @return the left value
	 */
	L getLeft();

	/**
	 * @return the right value
	 */
	R getRight();

	/**
	 * Same as {@link #getLeft()}, for pairs used as key/value entries.
	 *
	 * @return the left value
	 */
	L getKey();

	/**
	 * @param left the new left value
	 */
	void setLeft(L left);

	/**
	 * @param right the new right value
	 */
	void setRight(R right);

	/**
	 * @return a shallow copy of this pair
	 */
	IPair<L, R> clone();
}
