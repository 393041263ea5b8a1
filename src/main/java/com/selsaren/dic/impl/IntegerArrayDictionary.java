package com.selsaren.dic.impl;

import java.util.Arrays;

/**
 * Dictionary of int arrays (points), compared by content. A point is copied when it is added, so
 * callers may reuse their arrays.
 */
public class IntegerArrayDictionary extends Dictionary<int[]> {

	/** Creates an empty dictionary. */
	public IntegerArrayDictionary() {
		super();
	}

	/**
	 * @param initialCapacity the number of points the dictionary is first sized for
	 */
	public IntegerArrayDictionary(int initialCapacity) {
		super(initialCapacity);
	}

	@Override
	protected int hash(int[] key) {
		// Arrays.hashCode and Arrays.equals both go by content, as the table needs. A null key
		// hashes to 0.
		return Arrays.hashCode(key);
	}

	@Override
	protected boolean equals(int[] key, int address) {
		return Arrays.equals((int[]) keys[address], key);
	}

	@Override
	protected int[] store(int[] key) {
		// A later change to the caller's array cannot move the held key out of its slot.
		return key.clone();
	}

	/**
	 * @param position a position
	 * @return the coordinates of the point at that position, the array held by the dictionary:
	 *         it must not be modified
	 */
	public int[] readCoordinates(int position) {
		return read(position);
	}
}
