package com.syvirel.biz.pivot.definitions;

/**
 * An MDX expression of a KPI.
 */
public interface IKpiExpression {

	/**
	 * @return the MDX expression
	 */
	String getExpression();

}
