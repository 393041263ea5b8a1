package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A measure that aggregates a field of the facts with an aggregation function. Its name is the
 * field name and the function name joined by a dot, e.g. <code>pnl.SUM</code>.
 */
public class AggregatedMeasure implements IMeasureMember {

	/** The measure that counts the facts under a location */
	private static final String COUNT_MEASURE_NAME = "contributors.COUNT";

	/** The measure that gives the time of the last update under a location */
	private static final String TIMESTAMP_MEASURE_NAME = "update.TIMESTAMP";

	/** The names of the measures every cube has */
	public static final List<String> NATIVE_MEASURES_NAMES = Collections.unmodifiableList(Arrays.asList(
			COUNT_MEASURE_NAME,
			TIMESTAMP_MEASURE_NAME));

	/** The aggregated field */
	protected final String fieldName;

	/** The aggregation function */
	protected final String aggregationFunction;

	/** Whether the measure is listed to the users */
	protected final boolean visible;

	/**
	 * @param fieldName the aggregated field
	 * @param aggregationFunction the aggregation function, e.g. SUM
	 * @param visible whether the measure is listed to the users
	 */
	public AggregatedMeasure(String fieldName, String aggregationFunction, boolean visible) {
		this.fieldName = fieldName;
		this.aggregationFunction = aggregationFunction;
		this.visible = visible;
	}

	@Override
	public String getName() {
		// The name is built at each call. Field pnl and function SUM give pnl.SUM, and a null
		// field gives null.SUM.
		return fieldName + "." + aggregationFunction;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public int hashCode() {
		// Must stay consistent with equals: both go by the name only.
		return getName().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Visibility is ignored, so a hidden and a visible measure on the same field and function
		// are equal. Only AggregatedMeasure instances can be equal.
		return obj instanceof AggregatedMeasure && ((AggregatedMeasure) obj).getName().equals(getName());
	}

	@Override
	public String toString() {
		return getName();
	}

}
