package com.syvirel.biz.pivot.cube.dimension;

/**
 * The description of a dimension.
 */
public interface IDimensionInfo {

	/**
	 * @return the name of the dimension
	 */
	String getName();

	/**
	 * @return the ordinal of the dimension in its cube
	 */
	int getOrdinal();

	/**
	 * @return the kind of the dimension
	 */
	IDimension.DimensionType getDimensionType();

}
