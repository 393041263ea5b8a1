package com.syvirel.biz.pivot.query;

import com.syvirel.biz.pivot.ILocation;

import java.util.Collection;

/**
 * Query of the headers (columns) of the drillthrough results of a cube.
 */
public interface IDrillthroughHeadersQuery {

	/**
	 * @return the names of the measures whose columns are returned, <code>null</code> for all
	 */
	Collection<String> getMeasures();

	/**
	 * @return the locations that the drillthrough is about, <code>null</code> for the whole cube
	 */
	Collection<ILocation> getLocations();

}
