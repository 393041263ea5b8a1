package com.selsaren.trove.impl;

import gnu.trove.impl.Constants;
import gnu.trove.set.hash.TIntHashSet;

/**
 * A hash set of ints with a chosen no-entry value.
 */
public class QIntSet extends TIntHashSet {

	/** Serial UID */
	private static final long serialVersionUID = 1L;

	/**
	 * @param initialCapacity the expected number of values
	 * @param noEntryValue the value that stands for "no value"
	 */
	public QIntSet(int initialCapacity, int noEntryValue) {
		// The no-entry value is given to Trove as it is, and getNoEntryValue() returns it.
		super(initialCapacity, Constants.DEFAULT_LOAD_FACTOR, noEntryValue);
	}
}
