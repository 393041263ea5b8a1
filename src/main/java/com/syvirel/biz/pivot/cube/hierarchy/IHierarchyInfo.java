package com.syvirel.biz.pivot.cube.hierarchy;

import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;

/**
 * The description of a hierarchy.
 */
public interface IHierarchyInfo {

	/**
	 * @return the name of the hierarchy
	 */
	String getName();

	/**
	 * @return the ordinal of the hierarchy in its cube, 0 being the measure hierarchy
	 */
	int getOrdinal();

	/**
	 * @return the description of the dimension of the hierarchy
	 */
	IDimensionInfo getDimensionInfo();

}
