package com.selsaren.index;

import gnu.trove.list.array.TIntArrayList;

/**
 * Index from int keys to the int values indexed under them.
 */
public interface IIndex {

	/**
	 * @param key a key
	 * @return the values indexed under the key, in increasing order, or null if there are none
	 */
	TIntArrayList getValuesSorted(int key);
}
