package com.syvirel.pivot.mdx;

/**
 * A cursor positioned on a cell.
 */
public interface ICellCursor {

	/**
	 * @return the value of the current cell
	 */
	Object getValue();

	/**
	 * @param propertyName name of a cell property
	 * @return the value of this property for the current cell
	 */
	Object getPropertyValue(String propertyName);

}
