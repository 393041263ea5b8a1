package com.syvirel.biz.pivot.query;

import com.syvirel.biz.pivot.ILocation;

import java.util.Collection;
import java.util.List;

/**
 * Query of the facts under locations of a cube; the cube answers with one drillthrough row per fact.
 */
public interface IDrillthroughQuery {

	/**
	 * @return the locations whose facts are returned
	 */
	List<ILocation> getLocations();

	/**
	 * @return the index of the first returned row
	 */
	int getFirstResult();

	/**
	 * @return the maximum number of returned rows, negative for no limit
	 */
	int getMaxResults();

	/**
	 * @return the names of the measures to return, <code>null</code> for all
	 */
	Collection<String> getMeasures();

	/**
	 * @return whether the values are returned formatted
	 */
	boolean isFormatted();

}
