package com.selsaren.bitmap;

/**
 * Procedure called on each row matched in a bitmap or a bitmap index, in increasing row order.
 */
public interface IMatchProcedure {

	/**
	 * @param row a matched row
	 * @return true to go on with the next row, false to stop
	 */
	boolean match(long row);
}
