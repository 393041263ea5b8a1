package com.syvirel.biz.pivot.definitions;

/**
 * The value of a KPI: an MDX expression and its format.
 */
public interface IKpiValueDescription extends IKpiExpression, IDescription {

	/**
	 * @return the format string of the value, may be <code>null</code>
	 */
	String getFormatString();

}
