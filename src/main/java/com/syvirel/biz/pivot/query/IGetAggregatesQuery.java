package com.syvirel.biz.pivot.query;

import com.syvirel.biz.pivot.ILocation;

import java.util.Collection;

/**
 * Query of the aggregated values of measures at locations of a cube. The cube answers with a cell set holding,
 * for each location (the wildcards expanded) and measure, the aggregated value.
 */
public interface IGetAggregatesQuery {

	/**
	 * @return the id of the queried cube, may be <code>null</code>
	 */
	String getPivotId();

	/**
	 * @return the queried locations
	 */
	Collection<ILocation> getLocations();

	/**
	 * @return the names of the queried measures
	 */
	Collection<String> getMeasures();

}
