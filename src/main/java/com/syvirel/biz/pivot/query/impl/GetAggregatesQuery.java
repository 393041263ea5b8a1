package com.syvirel.biz.pivot.query.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.biz.pivot.query.IGetAggregatesQuery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * {@link IGetAggregatesQuery} bean: the locations, the measures, and the descriptions of the measures defined by the
 * query itself (for example the MDX active measures) that the cube must also be able to compute.
 * <p>
 * Two queries are equal when they query the same cube, locations and measures.
 */
public class GetAggregatesQuery implements IGetAggregatesQuery, Serializable {

	private static final long serialVersionUID = 3924128683712309861L;

	/** Id of the queried cube */
	protected String pivotId;

	/** The locations */
	protected final Set<ILocation> locations;

	/** The measures */
	protected final Set<String> measures;

	/** The descriptions of the measures defined by the query */
	protected final transient List<IMeasureMemberDescription> measureDescriptions;

	/**
	 * @param locations the queried locations
	 * @param measures the names of the queried measures
	 * @param measureDescriptions the descriptions of the measures defined by the query, may be <code>null</code>
	 */
	public GetAggregatesQuery(
			Collection<? extends ILocation> locations,
			Collection<String> measures,
			Collection<? extends IMeasureMemberDescription> measureDescriptions) {
		// Duplicate locations and measures collapse, and the first-seen order is kept; null
		// locations or measures throw NullPointerException.
		this.locations = Collections.unmodifiableSet(new LinkedHashSet<ILocation>(locations));
		this.measures = Collections.unmodifiableSet(new LinkedHashSet<>(measures));
		// Null becomes an empty list. The field is transient, so after default Java
		// deserialization it is null, not empty.
		this.measureDescriptions = measureDescriptions == null
				? Collections.<IMeasureMemberDescription> emptyList()
				: Collections.unmodifiableList(new ArrayList<IMeasureMemberDescription>(measureDescriptions));
	}

	/**
	 * @param locations the queried locations
	 * @param measures the names of the queried measures
	 */
	public GetAggregatesQuery(Collection<? extends ILocation> locations, Collection<String> measures) {
		this(locations, measures, null);
	}

	@Override
	public String getPivotId() {
		return pivotId;
	}

	/**
	 * @param pivotId the id of the queried cube
	 */
	public void setPivotId(String pivotId) {
		// pivotId takes part in hashCode and equals, so changing it on a query already held in a
		// hash set or map makes it unfindable there.
		this.pivotId = pivotId;
	}

	@Override
	public Collection<ILocation> getLocations() {
		return locations;
	}

	@Override
	public Collection<String> getMeasures() {
		return measures;
	}

	/**
	 * @return the descriptions of the measures defined by the query
	 */
	public List<IMeasureMemberDescription> getMeasureDescriptions() {
		return measureDescriptions;
	}

	@Override
	public int hashCode() {
		// measureDescriptions is left out, so queries differing only in their defined measures are
		// equal and hash alike.
		return Objects.hash(pivotId, locations, measures);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final GetAggregatesQuery other = (GetAggregatesQuery) obj;
		// Set equality ignores order: the same locations listed in another order give an equal
		// query.
		return Objects.equals(pivotId, other.pivotId) && locations.equals(other.locations)
				&& measures.equals(other.measures);
	}

	@Override
	public String toString() {
		return "GetAggregatesQuery [pivot=" + pivotId + ", locations=" + locations + ", measures=" + measures + "]";
	}

}
