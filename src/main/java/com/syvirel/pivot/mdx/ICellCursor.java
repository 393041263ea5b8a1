package com.syvirel.pivot.mdx;

import com.syvirel.pivot.mdx.eval.ITuple;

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

	/**
	 * @return the tuple of the current cell; the same mutable tuple is returned and overwritten at
	 *         each call, copy it to keep it
	 */
	ITuple getCurrentUnsafeTuple();

}
