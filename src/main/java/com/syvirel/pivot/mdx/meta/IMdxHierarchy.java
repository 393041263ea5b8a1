package com.syvirel.pivot.mdx.meta;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;

/**
 * A hierarchy of an {@link IMdxCube}, made of levels.
 */
public interface IMdxHierarchy extends IMdxOlapElement {

	/**
	 * @return the cube of this hierarchy
	 */
	IMdxCube getCube();

	/**
	 * @return the dimension of this hierarchy
	 */
	IMdxDimension getDimension();

	/**
	 * @return the ordinal of the hierarchy in its cube
	 */
	int getOrdinal();

	/**
	 * @return the number of levels
	 */
	int getLevelCount();

	/**
	 * @param i index of the level
	 * @return the level at that index
	 */
	IMdxLevel getLevel(int i);

	/**
	 * @return the description of the underlying hierarchy
	 */
	IHierarchyInfo getHierarchyInfo();

	/**
	 * @return the default member of the hierarchy (cached), or <code>null</code> if none
	 */
	IMdxMember getDefaultMember();

	/**
	 * Resolves the default member of the hierarchy, without cache.
	 *
	 * @return the default member, or <code>null</code> if none
	 */
	IMdxMember resolveDefaultMember();

}
