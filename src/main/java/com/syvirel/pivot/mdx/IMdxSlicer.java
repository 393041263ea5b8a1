package com.syvirel.pivot.mdx;

import com.syvirel.pivot.mdx.eval.ITuple;

/**
 * The slicer (WHERE clause) of a query.
 */
public interface IMdxSlicer {

	/**
	 * @return the tuple that slices the cube, <code>null</code> if none
	 */
	ITuple getTuple();

	/**
	 * @return <code>true</code> if the empty cells are required
	 */
	boolean emptyCells();

}
