package com.syvirel.biz.pivot.definitions;

/**
 * An MDX expression of a KPI that is shown with a graphic.
 */
public interface IKpiGraphicExpression extends IKpiExpression {

	/**
	 * @return the name of the graphic
	 */
	String getGraphic();

}
