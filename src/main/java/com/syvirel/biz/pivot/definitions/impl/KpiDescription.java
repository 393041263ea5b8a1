package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IKpiDescription;
import com.syvirel.biz.pivot.definitions.IKpiExpiryDescription;
import com.syvirel.biz.pivot.definitions.IKpiGoalDescription;
import com.syvirel.biz.pivot.definitions.IKpiStartDescription;
import com.syvirel.biz.pivot.definitions.IKpiStatusDescription;
import com.syvirel.biz.pivot.definitions.IKpiTrendDescription;
import com.syvirel.biz.pivot.definitions.IKpiValueDescription;
import com.syvirel.biz.pivot.definitions.IUnresolvedImport;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A KPI, held as its unique name and one text per {@link KpiProperty}: MDX expressions for the
 * value, goal, status, trend and weight, plain text for the others.
 */
public class KpiDescription implements IKpiDescription {

	/**
	 * Needed because IDescription is Serializable. Changing it makes forms serialized earlier
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The properties of a KPI. {@link #toString()} gives the name of the property in an MDX
	 * CREATE KPI statement.
	 */
	public enum KpiProperty {
		/** MDX expression of the value */
		VALUE(true),
		/** Format string of the value */
		VALUE_FORMAT(false),
		/** MDX expression of the goal */
		GOAL(true),
		/** Format string of the goal */
		GOAL_FORMAT(false),
		/** MDX expression of the status */
		STATUS(true),
		/** Graphic of the status */
		STATUS_GRAPHIC(false),
		/** MDX expression of the trend */
		TREND(true),
		/** Graphic of the trend */
		TREND_GRAPHIC(false),
		/** MDX expression of the weight */
		WEIGHT(true),
		/** Description text */
		DESCRIPTION(false),
		/** Caption */
		CAPTION(false),
		/** Display folder */
		DISPLAY_FOLDER(false),
		/** Name of the parent KPI */
		PARENT_KPI(false),
		/** Measure group */
		ASSOCIATED_MEASURE_GROUP(false),
		/** Time window, see {@link IKpiDescription#DURING_PATTERN} */
		DURING(false);

		/** Whether the property is an MDX expression that makes a measure */
		protected final boolean measure;

		KpiProperty(boolean measure) {
			this.measure = measure;
		}

		/**
		 * @return the name of the property in lower case, e.g. <code>value</code>
		 */
		public String getName() {
			// ASSOCIATED_MEASURE_GROUP gives associated_measure_group. toString is not overridden
			// and still gives the upper case name.
			return name().toLowerCase();
		}

		/**
		 * @return <code>true</code> if the property is an MDX expression that makes a measure
		 */
		public boolean isMeasure() {
			return measure;
		}
	}

	/** The name of the KPI */
	protected String uniqueName;

	/** The properties */
	protected final EnumMap<KpiProperty, String> properties = new EnumMap<KpiProperty, String>(KpiProperty.class);

	/**
	 * Creates a KPI with no property.
	 */
	public KpiDescription() {
	}

	/**
	 * Copies a KPI.
	 *
	 * @param kpi the KPI to copy
	 */
	public KpiDescription(IKpiDescription kpi) {
		// The map is copied directly. A format or graphic set without its expression is kept here,
		// while the general path below drops it because getValue, getGoal, getStatus or getTrend
		// return null.
		if (kpi instanceof KpiDescription) {
			this.uniqueName = kpi.getUniqueName();
			this.properties.putAll(((KpiDescription) kpi).properties);
			// Returns early so the general path does not overwrite the copied map.
			return;
		}
		this.uniqueName = kpi.getUniqueName();
		set(KpiProperty.CAPTION, kpi.getCaption());
		set(KpiProperty.DESCRIPTION, kpi.getDescription());
		set(KpiProperty.DISPLAY_FOLDER, kpi.getDisplayFolder());
		set(KpiProperty.ASSOCIATED_MEASURE_GROUP, kpi.getMeasureGroup());
		set(KpiProperty.PARENT_KPI, kpi.getParent());
		set(KpiProperty.DURING, kpi.getDuring());
		set(KpiProperty.WEIGHT, kpi.getWeight());
		final IKpiValueDescription value = kpi.getValue();
		// A missing value leaves both VALUE and VALUE_FORMAT unset.
		if (null != value) {
			set(KpiProperty.VALUE, value.getExpression());
			set(KpiProperty.VALUE_FORMAT, value.getFormatString());
		}
		final IKpiGoalDescription goal = kpi.getGoal();
		if (null != goal) {
			set(KpiProperty.GOAL, goal.getExpression());
			set(KpiProperty.GOAL_FORMAT, goal.getFormatString());
		}
		final IKpiStatusDescription status = kpi.getStatus();
		if (null != status) {
			set(KpiProperty.STATUS, status.getExpression());
			set(KpiProperty.STATUS_GRAPHIC, status.getGraphic());
		}
		final IKpiTrendDescription trend = kpi.getTrend();
		if (null != trend) {
			set(KpiProperty.TREND, trend.getExpression());
			set(KpiProperty.TREND_GRAPHIC, trend.getGraphic());
		}
	}

	/**
	 * @param property a property
	 * @return its text, <code>null</code> if it is not set
	 */
	public String get(KpiProperty property) {
		return properties.get(property);
	}

	/**
	 * @param property a property
	 * @param value its text, <code>null</code> to remove it
	 */
	public void set(KpiProperty property, String value) {
		// Removing the key keeps unset properties out of equals, hashCode and
		// getMeasureProperties.
		if (null == value) {
			properties.remove(property);
		} else {
			properties.put(property, value);
		}
	}

	/**
	 * @return the properties that make measures (value, goal, status, trend, weight) and are set,
	 *         with their expressions
	 */
	public List<Map.Entry<KpiProperty, String>> getMeasureProperties() {
		final List<Map.Entry<KpiProperty, String>> result = new ArrayList<Map.Entry<KpiProperty, String>>();
		// EnumMap iterates in declaration order, so the result lists VALUE, GOAL, STATUS, TREND
		// and WEIGHT in that order.
		for (Map.Entry<KpiProperty, String> e : properties.entrySet()) {
			if (e.getKey().isMeasure()) {
				// Immutable entries hold the current texts. Later calls to set do not change the
				// list, and the list cannot change the KPI.
				result.add(new AbstractMap.SimpleImmutableEntry<KpiProperty, String>(e.getKey(), e.getValue()));
			}
		}
		return result;
	}

	@Override
	public String getUniqueName() {
		return uniqueName;
	}

	/**
	 * @param uniqueName the name of the KPI
	 */
	public void setUniqueName(String uniqueName) {
		this.uniqueName = uniqueName;
	}

	@Override
	public String getCaption() {
		return get(KpiProperty.CAPTION);
	}

	@Override
	public String getDescription() {
		return get(KpiProperty.DESCRIPTION);
	}

	@Override
	public String getDisplayFolder() {
		return get(KpiProperty.DISPLAY_FOLDER);
	}

	@Override
	public String getMeasureGroup() {
		return get(KpiProperty.ASSOCIATED_MEASURE_GROUP);
	}

	@Override
	public String getParent() {
		return get(KpiProperty.PARENT_KPI);
	}

	@Override
	public String getDuring() {
		return get(KpiProperty.DURING);
	}

	@Override
	public IKpiValueDescription getValue() {
		final String value = get(KpiProperty.VALUE);
		// A new object is built at each call, from the current texts; its format may be null.
		return null == value ? null : new KpiValueDescription(value, get(KpiProperty.VALUE_FORMAT));
	}

	@Override
	public IKpiGoalDescription getGoal() {
		final String goal = get(KpiProperty.GOAL);
		return null == goal ? null : new KpiGoalDescription(goal, get(KpiProperty.GOAL_FORMAT));
	}

	@Override
	public IKpiStatusDescription getStatus() {
		final String status = get(KpiProperty.STATUS);
		return null == status ? null : new KpiStatusDescription(status, get(KpiProperty.STATUS_GRAPHIC));
	}

	@Override
	public IKpiTrendDescription getTrend() {
		final String trend = get(KpiProperty.TREND);
		return null == trend ? null : new KpiTrendDescription(trend, get(KpiProperty.TREND_GRAPHIC));
	}

	@Override
	public String getWeight() {
		return get(KpiProperty.WEIGHT);
	}

	/**
	 * A plain KPI has no time window measures: they are made by {@link KpiMdxAdapter}.
	 */
	@Override
	public IKpiStartDescription getStart() {
		// Always null for this class.
		return null;
	}

	/**
	 * A plain KPI has no time window measures: they are made by {@link KpiMdxAdapter}.
	 */
	@Override
	public IKpiExpiryDescription getExpiry() {
		return null;
	}

	/**
	 * Checks that the KPI has a name and a value, and that its time window, if any, has the form
	 * of {@link IKpiDescription#DURING_PATTERN}.
	 */
	@Override
	public void validate(Object... parameters) throws QuartetRuntimeException {
		if (null == uniqueName || uniqueName.isEmpty()) {
			throw new QuartetRuntimeException("The KPI has no name: " + this);
		}
		// Only an absent value fails; an empty value text passes. An empty name does fail.
		if (null == get(KpiProperty.VALUE)) {
			throw new QuartetRuntimeException("The KPI " + uniqueName + " has no value");
		}
		final String during = getDuring();
		// The whole text must match. "3 d" and " 12days " pass; "d3" and "3.5 d" fail.
		if (null != during && !DURING_PATTERN.matcher(during).matches()) {
			throw new QuartetRuntimeException("Invalid time window of the KPI " + uniqueName + ": " + during);
		}
	}

	@Override
	public List<IUnresolvedImport> getUnresolvedImports() {
		// Always empty for this class.
		return Collections.emptyList();
	}

	@Override
	public KpiDescription clone() {
		// Uses the copy constructor, so the clone has its own map and changes to it do not reach
		// this KPI.
		return new KpiDescription(this);
	}

	@Override
	public int hashCode() {
		// Must match equals: both use the name and all properties.
		return Objects.hash(uniqueName, properties);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (!(obj instanceof KpiDescription)) {
			return false;
		}
		final KpiDescription o = (KpiDescription) obj;
		// The parameters of validate play no part: two KPIs are equal when their names and all
		// property texts match.
		return Objects.equals(uniqueName, o.uniqueName) && properties.equals(o.properties);
	}

	@Override
	public String toString() {
		return uniqueName + " " + properties;
	}

}
