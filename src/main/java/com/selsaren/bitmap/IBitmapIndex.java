package com.selsaren.bitmap;

/**
 * Index of points of a fixed width: row n holds the n-th appended point, and each coordinate
 * value has the bitmap of the rows that hold it. A pattern gives a value per coordinate, -1
 * standing for any value; a multi-pattern gives a set of values per coordinate, a set holding -1
 * (or null) standing for any value. A row matches when each of its coordinates matches.
 */
public interface IBitmapIndex {

	/**
	 * @return the number of rows
	 */
	int size();

	/**
	 * Adds a point as a new row.
	 *
	 * @param point the point, with a non negative value per coordinate
	 * @return the row of the point
	 */
	int append(int[] point);

	/**
	 * @param pattern a value per coordinate, -1 for any value
	 * @return a new bitmap of the matching rows
	 */
	IBitmap matchBitmap(int[] pattern);

	/**
	 * @param pattern a set of values per coordinate, a set holding -1 for any value
	 * @return a new bitmap of the matching rows
	 */
	IBitmap matchBitmap(int[][] pattern);

	/**
	 * Calls the procedure on each matching row that is also set in all the filters, in increasing
	 * order, until it returns false.
	 *
	 * @param pattern a value per coordinate, -1 for any value
	 * @param procedure the procedure
	 * @param filters bitmaps the rows must also be in
	 */
	void matchProcedure(int[] pattern, IMatchProcedure procedure, IBitmap[] filters);

	/**
	 * Calls the procedure on each matching row that is also set in all the filters, in increasing
	 * order, until it returns false.
	 *
	 * @param pattern a set of values per coordinate, a set holding -1 for any value
	 * @param procedure the procedure
	 * @param filters bitmaps the rows must also be in
	 */
	void matchProcedure(int[][] pattern, IMatchProcedure procedure, IBitmap[] filters);
}
