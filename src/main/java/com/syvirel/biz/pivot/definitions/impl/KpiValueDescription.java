package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IKpiValueDescription;

import java.util.Objects;

/**
 * The value of a KPI: an MDX expression and its format.
 */
public class KpiValueDescription implements IKpiValueDescription {

	private static final long serialVersionUID = 1L;

	/** The MDX expression */
	protected final String expression;

	/** The format string, may be <code>null</code> */
	protected final String formatString;

	/**
	 * @param expression the MDX expression
	 * @param formatString the format string, may be <code>null</code>
	 */
	public KpiValueDescription(String expression, String formatString) {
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
		// The class is hashed too, matching equals, which never matches a subclass such as
		// KpiGoalDescription.
		return Objects.hash(getClass(), expression, formatString);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (null == obj || obj.getClass() != getClass()) {
			return false;
		}
		final KpiValueDescription o = (KpiValueDescription) obj;
		return Objects.equals(expression, o.expression) && Objects.equals(formatString, o.formatString);
	}

	@Override
	public String toString() {
		// A null format string is left out rather than printed as null.
		return expression + (null == formatString ? "" : " (" + formatString + ")");
	}

}
