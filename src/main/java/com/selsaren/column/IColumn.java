package com.selsaren.column;

/**
 * A growable column of values, read and written by row.
 *
 * @param <T> type of the values
 */
public interface IColumn<T> {

	/**
	 * @return the number of rows the column can hold without growing
	 */
	int getCapacity();

	/**
	 * Grows the column so that it holds at least the given number of rows.
	 *
	 * @param capacity the number of rows
	 */
	void ensureCapacity(int capacity);

	/**
	 * @param row a row
	 * @return the value of the row, the column's default value if it was never written
	 */
	T read(int row);

	/**
	 * @param row a row, below the capacity
	 * @param value the new value of the row
	 */
	void write(int row, T value);
}
