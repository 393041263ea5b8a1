package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IKpiTrendDescription;

/**
 * The trend of a KPI: an MDX expression and its graphic.
 */
public class KpiTrendDescription extends KpiStatusDescription implements IKpiTrendDescription {

	private static final long serialVersionUID = 1L;

	/**
	 * @param expression the MDX expression
	 * @param graphic the name of the graphic, may be <code>null</code>
	 */
	public KpiTrendDescription(String expression, String graphic) {
		// Equality comes from KpiStatusDescription, so a trend and a status with equal fields are
		// never equal.
		super(expression, graphic);
	}

}
