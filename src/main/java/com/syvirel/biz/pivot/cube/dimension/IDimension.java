package com.syvirel.biz.pivot.cube.dimension;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;

import java.util.List;

/**
 * A dimension of a cube: a group of hierarchies, one of which is the default one.
 *
 * @param <H> the type of the hierarchies of the dimension
 */
public interface IDimension<H extends IHierarchy> {

	/**
	 * The kinds of dimensions.
	 */
	enum DimensionType {
		/** A dimension with no particular meaning */
		REGULAR,
		/** A dimension whose levels are periods of time */
		TIME
	}

	/**
	 * @return the description of the dimension
	 */
	IDimensionInfo getDimensionInfo();

	/**
	 * @return the hierarchies of the dimension
	 */
	List<? extends H> getHierarchies();

	/**
	 * @return the default hierarchy of the dimension
	 */
	H getDefaultHierarchy();

}
