package com.selsaren.column;

/**
 * A column of ints, read by row.
 */
public interface IColumnInteger {

	/**
	 * @param row a row
	 * @return the int of the row
	 */
	int readInt(int row);
}
