package com.syvirel.biz.pivot.definitions;

/**
 * The goal of a KPI: an MDX expression and its format.
 */
public interface IKpiGoalDescription extends IKpiExpression, IDescription {

	/**
	 * @return the format string of the goal, may be <code>null</code>
	 */
	String getFormatString();

}
