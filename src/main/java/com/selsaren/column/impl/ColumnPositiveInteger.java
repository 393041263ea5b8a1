package com.selsaren.column.impl;

/**
 * Column of non negative ints: the rows that were never written read as -1.
 */
public class ColumnPositiveInteger extends ColumnInteger {

	/**
	 * @param chunkSize number of rows in a chunk
	 * @param concurrent true if several threads may grow the column
	 */
	public ColumnPositiveInteger(int chunkSize, boolean concurrent) {
		// -1 can mark rows that were never written, because every written value is non negative.
		super(chunkSize, concurrent, -1);
	}

	/**
	 * @param row a row, below the capacity
	 * @param value the new int of the row, not negative
	 */
	@Override
	public void write(int row, int value) {
		// Rejects negatives, so a read of -1 always means the row was never written.
		if (value < 0) {
			throw new IllegalArgumentException("Negative value " + value + " at row " + row);
		}
		super.write(row, value);
	}
}
