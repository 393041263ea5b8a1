package com.syvirel.pivot.mdx.eval;

import java.util.Comparator;

/**
 * An order on tuples, used during one sort between {@link #beginSort()} and {@link #endSort()}.
 */
public interface IOrder extends Comparator<ITuple> {

	/** Called before the first comparison of a sort. */
	void beginSort();

	/**
	 * Valid only between beginSort and endSort of the same sort, never outside them.
	 */
	@Override
	int compare(ITuple o1, ITuple o2);

	/** Called after the last comparison of a sort. */
	void endSort();

}
