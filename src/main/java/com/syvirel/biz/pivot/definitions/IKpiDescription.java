package com.syvirel.biz.pivot.definitions;

import com.syvirel.fwk.QuartetRuntimeException;

import java.util.List;
import java.util.regex.Pattern;

/**
 * The description of a KPI: a value, and optionally a goal, a status, a trend and a weight, all
 * MDX expressions.
 */
public interface IKpiDescription extends IDescription {

	/**
	 * The form of the time window of a KPI: a number of time units, e.g. <code>3 d</code>. The
	 * first group is the number, the second the unit.
	 */
	Pattern DURING_PATTERN = Pattern.compile("\\s*(\\d+)\\s*([a-zA-Z]+)\\s*");

	/**
	 * @return the name of the KPI
	 */
	String getUniqueName();

	/**
	 * @return the caption of the KPI
	 */
	String getCaption();

	/**
	 * @return the description text of the KPI
	 */
	String getDescription();

	/**
	 * @return the display folder of the KPI
	 */
	String getDisplayFolder();

	/**
	 * @return the measure group of the KPI
	 */
	String getMeasureGroup();

	/**
	 * @return the name of the parent KPI
	 */
	String getParent();

	/**
	 * @return the time window of the KPI, see {@link #DURING_PATTERN}, <code>null</code> if none
	 */
	String getDuring();

	/**
	 * @return the value of the KPI
	 */
	IKpiValueDescription getValue();

	/**
	 * @return the goal of the KPI, <code>null</code> if none
	 */
	IKpiGoalDescription getGoal();

	/**
	 * @return the status of the KPI, <code>null</code> if none
	 */
	IKpiStatusDescription getStatus();

	/**
	 * @return the trend of the KPI, <code>null</code> if none
	 */
	IKpiTrendDescription getTrend();

	/**
	 * @return the MDX expression of the weight of the KPI, <code>null</code> if none
	 */
	String getWeight();

	/**
	 * @return the start of the time window of the KPI, <code>null</code> if none
	 */
	IKpiStartDescription getStart();

	/**
	 * @return the end of the time window of the KPI, <code>null</code> if none
	 */
	IKpiExpiryDescription getExpiry();

	/**
	 * Checks the description.
	 *
	 * @param parameters the parameters of the check
	 * @throws QuartetRuntimeException if the description is invalid
	 */
	void validate(Object... parameters) throws QuartetRuntimeException;

	/**
	 * @return the references to other descriptions that could not be found
	 */
	List<IUnresolvedImport> getUnresolvedImports();

	/**
	 * @return a copy of the description
	 */
	IKpiDescription clone();

}
