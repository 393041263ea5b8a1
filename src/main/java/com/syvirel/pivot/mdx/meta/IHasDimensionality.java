package com.syvirel.pivot.mdx.meta;

/**
 * An object defined over an ordered list of hierarchies (its dimensionality), such as a tuple or a set.
 */
public interface IHasDimensionality {

	/**
	 * @return the number of hierarchies
	 */
	int getHierarchyCount();

	/**
	 * @param index index of the hierarchy, between 0 and {@link #getHierarchyCount()} - 1
	 * @return the hierarchy at that index
	 */
	IMdxHierarchy getHierarchy(int index);

}
