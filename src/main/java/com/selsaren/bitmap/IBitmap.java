package com.selsaren.bitmap;

import java.util.Iterator;

/**
 * A set of non negative ints (rows), seen as the bits set in an array of bits.
 */
public interface IBitmap {

	/**
	 * Sets the bit of the row.
	 *
	 * @param row a row
	 */
	void set(int row);

	/**
	 * @return the number of bits set
	 */
	int cardinality();

	/**
	 * Flips the bits of rows 0 to size - 1: set bits are cleared and the others set.
	 *
	 * @param size the number of rows to flip
	 */
	void not(int size);

	/**
	 * @param other another bitmap
	 * @return a new bitmap with the bits set in this bitmap or in the other one
	 */
	IBitmap or(IBitmap other);

	/**
	 * Calls the procedure on each set bit, in increasing order, until it returns false.
	 *
	 * @param procedure the procedure
	 */
	void forEachBit(IMatchProcedure procedure);

	/**
	 * @return an iterator on the set bits, in increasing order
	 */
	Iterator<Long> iterator();
}
