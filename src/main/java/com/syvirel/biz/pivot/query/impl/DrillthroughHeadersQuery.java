package com.syvirel.biz.pivot.query.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.query.IDrillthroughHeadersQuery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * {@link IDrillthroughHeadersQuery} bean.
 */
public class DrillthroughHeadersQuery implements IDrillthroughHeadersQuery, Serializable {

	private static final long serialVersionUID = -3401846287460736745L;

	/** Names of the measures, <code>null</code> for all */
	protected final Collection<String> measures;

	/** The locations, <code>null</code> for the whole cube */
	protected final Collection<ILocation> locations;

	/**
	 * Constructor of the query of all the headers of the cube.
	 */
	public DrillthroughHeadersQuery() {
		this(null, null);
	}

	/**
	 * @param measures names of the measures whose columns are returned, <code>null</code> for all
	 * @param locations the locations that the drillthrough is about, <code>null</code> for the whole cube
	 */
	public DrillthroughHeadersQuery(Collection<String> measures, Collection<ILocation> locations) {
		// Copied so later changes to the caller's collection do not show here; null stays null
		// (all measures), while an empty collection stays an empty list.
		this.measures = measures == null ? null : Collections.unmodifiableList(new ArrayList<>(measures));
		this.locations = locations == null ? null : Collections.unmodifiableList(new ArrayList<>(locations));
	}

	@Override
	public Collection<String> getMeasures() {
		return measures;
	}

	@Override
	public Collection<ILocation> getLocations() {
		return locations;
	}

	@Override
	public String toString() {
		return "DrillthroughHeadersQuery [measures=" + measures + ", locations=" + locations + "]";
	}

}
