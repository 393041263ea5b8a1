package com.syvirel.biz.pivot;

import java.util.Collection;

/**
 * A named group of cubes, in which MDX queries look up the cube they name.
 */
public interface ICatalog {

	/**
	 * @return the id of the catalog
	 */
	String getId();

	/**
	 * @param id the id of a cube
	 * @return the cube of that id, or <code>null</code> if the catalog has no such cube
	 */
	IMultiVersionActivePivot getActivePivot(String id);

	/**
	 * @return the ids of the cubes of the catalog
	 */
	Collection<String> getActivePivots();

}
