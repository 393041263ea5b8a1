package com.selsaren.trove.impl;

import gnu.trove.impl.Constants;
import gnu.trove.map.hash.TIntObjectHashMap;

/**
 * An int to object hash map with a chosen no-entry key.
 *
 * @param <V> type of the values
 */
public class QIntObjectMap<V> extends TIntObjectHashMap<V> {

	/** Serial UID */
	private static final long serialVersionUID = 1L;

	/**
	 * @param noEntryKey the key that stands for "no key"
	 */
	public QIntObjectMap(int noEntryKey) {
		// Same map with Trove's default capacity.
		this(noEntryKey, Constants.DEFAULT_CAPACITY);
	}

	/**
	 * @param noEntryKey the key that stands for "no key"
	 * @param initialCapacity the expected number of entries
	 */
	public QIntObjectMap(int noEntryKey, int initialCapacity) {
		// The no-entry key is given to Trove as it is, and getNoEntryKey() returns it. Only the
		// capacity and load factor are defaults.
		super(initialCapacity, Constants.DEFAULT_LOAD_FACTOR, noEntryKey);
	}
}
