package com.selsaren.trove.impl;

import gnu.trove.impl.Constants;
import gnu.trove.map.hash.TObjectLongHashMap;

/**
 * An object to long hash map with a chosen no-entry value.
 *
 * @param <K> type of the keys
 */
public class QObjectLongMap<K> extends TObjectLongHashMap<K> {

	/** Serial UID */
	private static final long serialVersionUID = 1L;

	/**
	 * @param noEntryValue the value read for an absent key
	 * @param initialCapacity the expected number of entries
	 */
	public QObjectLongMap(long noEntryValue, int initialCapacity) {
		// The no-entry value comes first here, unlike in Trove's constructor. An absent key reads
		// as noEntryValue.
		super(initialCapacity, Constants.DEFAULT_LOAD_FACTOR, noEntryValue);
	}
}
