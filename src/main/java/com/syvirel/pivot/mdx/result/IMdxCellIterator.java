package com.syvirel.pivot.mdx.result;

/**
 * An iterator over the cells of an MDX result.
 */
public interface IMdxCellIterator {

	/**
	 * @return <code>true</code> if there is a cell after the current one
	 */
	boolean hasNextCell();

	/**
	 * Moves to the next cell.
	 */
	void nextCell();

	/**
	 * @return <code>true</code> if the current cell has no value
	 */
	boolean getCellIsNull();

	/**
	 * @param property the name of a cell property
	 * @return the value of that property for the current cell
	 */
	Object getPropertyValue(String property);

}
