package com.syvirel.pivot.mdx.result;

import com.syvirel.pivot.mdx.meta.IMdxMemberProperty;

/**
 * The result of an MDX query, read through its information, its axes and its cells.
 */
public interface IMdxResult {

	/**
	 * @return the information of the result: cube, axes, hierarchies and properties
	 */
	IMdxInfo getInfo();

	/**
	 * @return a new iterator over the axes, positions and members of the result
	 */
	IMdxAxesIterator<IMdxMemberProperty> axesIterator();

	/**
	 * @return a new iterator over the cells of the result
	 */
	IMdxCellIterator cellDataIterator();

}
