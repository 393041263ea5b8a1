package com.selsaren.trove.impl;

import gnu.trove.impl.Constants;
import gnu.trove.map.hash.TObjectIntHashMap;

/**
 * An object to int hash map with a chosen no-entry value.
 *
 * @param <K> type of the keys
 */
public class QObjectIntMap<K> extends TObjectIntHashMap<K> {

	/** Serial UID */
	private static final long serialVersionUID = 1L;

	/**
	 * @param noEntryValue the value read for an absent key
	 */
	public QObjectIntMap(int noEntryValue) {
		// get on an absent key returns noEntryValue. A stored value equal to it reads alike; use
		// containsKey.
		super(Constants.DEFAULT_CAPACITY, Constants.DEFAULT_LOAD_FACTOR, noEntryValue);
	}
}
