package com.syvirel.pivot.mdx.eval.set;

import com.syvirel.pivot.mdx.eval.ITuple;

/**
 * A random access set with an index of its tuples, to look them up.
 */
public interface IIndexedSet extends IRandomAccessSet {

	/**
	 * @param tuple a tuple
	 * @return <code>true</code> if the set contains the tuple
	 */
	boolean contains(ITuple tuple);

	/**
	 * @param tuple a tuple
	 * @return the tuple of the set equal to the given one, or <code>null</code>
	 */
	ITuple get(ITuple tuple);

	/**
	 * @param tuple a tuple
	 * @return the positions of the tuple in the set, an empty array if it is not in the set
	 */
	int[] find(ITuple tuple);

	/**
	 * Narrows the return type: a slice of an indexed set is indexed too, so callers can still look
	 * tuples up.
	 */
	@Override
	IIndexedSet subSet(int fromIndex, int toIndex);

}
