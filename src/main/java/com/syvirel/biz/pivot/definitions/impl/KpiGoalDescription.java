package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IKpiGoalDescription;

/**
 * The goal of a KPI: an MDX expression and its format.
 */
public class KpiGoalDescription extends KpiValueDescription implements IKpiGoalDescription {

	private static final long serialVersionUID = 1L;

	/**
	 * @param expression the MDX expression
	 * @param formatString the format string, may be <code>null</code>
	 */
	public KpiGoalDescription(String expression, String formatString) {
		// Equality comes from KpiValueDescription and compares classes, so a goal never equals a
		// value with the same fields.
		super(expression, formatString);
	}

}
