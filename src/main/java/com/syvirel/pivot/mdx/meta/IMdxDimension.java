package com.syvirel.pivot.mdx.meta;

import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;

/**
 * A dimension of an {@link IMdxCube}, holding one or several hierarchies.
 */
public interface IMdxDimension extends IMdxOlapElement {

	/**
	 * @return the cube of this dimension
	 */
	IMdxCube getCube();

	/**
	 * @return the ordinal of the dimension in its cube
	 */
	int getOrdinal();

	/**
	 * @return the description of the underlying dimension
	 */
	IDimensionInfo getDimensionInfo();

	/**
	 * @return the number of hierarchies of the dimension
	 */
	int getHierarchyCount();

	/**
	 * @param i index of the hierarchy in the dimension
	 * @return the hierarchy at that index
	 */
	IMdxHierarchy getHierarchy(int i);

	/**
	 * @return the default hierarchy of the dimension
	 */
	IMdxHierarchy getDefaultHierarchy();

}
