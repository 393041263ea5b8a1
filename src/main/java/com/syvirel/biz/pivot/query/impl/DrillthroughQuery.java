package com.syvirel.biz.pivot.query.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.query.IDrillthroughQuery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * {@link IDrillthroughQuery} bean, the implementation that {@code Registry.create(IDrillthroughQuery.class, ...)}
 * builds.
 */
public class DrillthroughQuery implements IDrillthroughQuery, Serializable {

	private static final long serialVersionUID = 6906417802066624717L;

	/** The locations */
	protected final List<ILocation> locations;

	/** Index of the first returned row */
	protected final int firstResult;

	/** Maximum number of returned rows, negative for no limit */
	protected final int maxResults;

	/** Names of the returned measures, <code>null</code> for all */
	protected final Collection<String> measures;

	/** Whether the values are returned formatted */
	protected final boolean formatted;

	/**
	 * @param locations the locations whose facts are returned
	 * @param firstResult index of the first returned row
	 * @param maxResults maximum number of returned rows, negative for no limit
	 * @param measures names of the returned measures, <code>null</code> for all
	 * @param formatted whether the values are returned formatted
	 */
	public DrillthroughQuery(
			List<ILocation> locations,
			int firstResult,
			int maxResults,
			Collection<String> measures,
			boolean formatted) {
		// The list is copied, so later changes to the caller's list do not reach the query;
		// locations must not be null, since the copy throws NullPointerException.
		this.locations = Collections.unmodifiableList(new ArrayList<>(locations));
		this.firstResult = firstResult;
		this.maxResults = maxResults;
		// Null stays null, meaning all measures; an empty collection stays empty and is not the
		// same request.
		this.measures = measures == null ? null : Collections.unmodifiableList(new ArrayList<>(measures));
		this.formatted = formatted;
	}

	@Override
	public List<ILocation> getLocations() {
		return locations;
	}

	@Override
	public int getFirstResult() {
		return firstResult;
	}

	@Override
	public int getMaxResults() {
		return maxResults;
	}

	@Override
	public Collection<String> getMeasures() {
		return measures;
	}

	@Override
	public boolean isFormatted() {
		return formatted;
	}

	@Override
	public String toString() {
		return "DrillthroughQuery [locations=" + locations + ", firstResult=" + firstResult + ", maxResults="
				+ maxResults + ", measures=" + measures + ", formatted=" + formatted + "]";
	}

}
