package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IKpiGoalDescription;

import java.util.Objects;

/**
 * The goal of a KPI: an MDX expression and its format.
 */
public class KpiGoalDescription implements IKpiGoalDescription {

	private static final long serialVersionUID = 1L;

	/** The MDX expression */
	protected final String expression;

	/** The format string, may be <code>null</code> */
	protected final String formatString;

	/**
	 * @param expression the MDX expression
	 * @param formatString the format string, may be <code>null</code>
	 */
	public KpiGoalDescription(String expression, String formatString) {
		this.expression = expression;
		this.formatString = formatString;
	}

	@Override
	public String getExpression() {
		return expression;
	}

	@Override
	public String getFormatString() {
		return formatString;
	}

	@Override
	public int hashCode() {
		return Objects.hash(expression, formatString);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (!(obj instanceof KpiGoalDescription)) {
			return false;
		}
		final KpiGoalDescription o = (KpiGoalDescription) obj;
		return Objects.equals(expression, o.expression) && Objects.equals(formatString, o.formatString);
	}

	@Override
	public String toString() {
		return expression + (null == formatString ? "" : " (" + formatString + ")");
	}

}
