package com.selsaren.trove.impl;

import gnu.trove.impl.Constants;
import gnu.trove.map.hash.TIntIntHashMap;

/**
 * An int to int hash map in which an absent key reads as -1.
 */
public class QIntIntHashMap extends TIntIntHashMap {

	/** Serial UID */
	private static final long serialVersionUID = 1L;

	/**
	 * @param initialCapacity the expected number of entries
	 */
	public QIntIntHashMap(int initialCapacity) {
		// The no-entry key stays Trove's default. A stored -1 reads the same as an absent key; use
		// containsKey to tell them apart.
		super(initialCapacity, Constants.DEFAULT_LOAD_FACTOR, Constants.DEFAULT_INT_NO_ENTRY_VALUE, -1);
	}
}
