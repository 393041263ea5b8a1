package com.syvirel.fwk.impl;

import com.syvirel.fwk.IPair;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * Plain mutable implementation of {@link IPair}. Two pairs are equal when their left values are
 * equal and their right values are equal; array values are compared by content.
 *
 * @param <L> the type of the left value
 * @param <R> the type of the right value
 */
public class Pair<L, R> implements IPair<L, R>, Serializable {

	private static final long serialVersionUID = 1L;

	/** The left value */
	protected L left;

	/** The right value */
	protected R right;

	/**
	 * Constructor.
	 *
	 * @param left the left value
	 * @param right the right value
	 */
	public Pair(L left, R right) {
		this.left = left;
		this.right = right;
	}

	@Override
	public L getLeft() {
		return left;
	}

	@Override
	public R getRight() {
		return right;
	}

	@Override
	public L getKey() {
		return left;
	}

	@Override
	public void setLeft(L left) {
		this.left = left;
	}

	@Override
	public void setRight(R right) {
		this.right = right;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Pair<L, R> clone() {
		try {
			// The copy shares the left and right values with this pair.
			return (Pair<L, R>) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	public int hashCode() {
		// Deep hashing keeps the hash consistent with deepEquals when a value is an array.
		return Arrays.deepHashCode(new Object[] { left, right });
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Any IPair can be equal to this pair, not only another Pair.
		if (!(obj instanceof IPair)) {
			return false;
		}
		IPair<?, ?> other = (IPair<?, ?>) obj;
		// Arrays are compared element by element, so two pairs holding equal arrays are equal.
		return Objects.deepEquals(left, other.getLeft()) && Objects.deepEquals(right, other.getRight());
	}

	@Override
	public String toString() {
		return "(" + left + ", " + right + ")";
	}
}
