package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IKpiStatusDescription;

import java.util.Objects;

/**
 * The status of a KPI: an MDX expression and its graphic.
 */
public class KpiStatusDescription implements IKpiStatusDescription {

	private static final long serialVersionUID = 1L;

	/** The MDX expression */
	protected final String expression;

	/** The name of the graphic, may be <code>null</code> */
	protected final String graphic;

	/**
	 * @param expression the MDX expression
	 * @param graphic the name of the graphic, may be <code>null</code>
	 */
	public KpiStatusDescription(String expression, String graphic) {
		this.expression = expression;
		this.graphic = graphic;
	}

	@Override
	public String getExpression() {
		return expression;
	}

	@Override
	public String getGraphic() {
		return graphic;
	}

	@Override
	public int hashCode() {
		// The class is hashed too, matching equals, which never matches a subclass such as
		// KpiTrendDescription.
		return Objects.hash(getClass(), expression, graphic);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (null == obj || obj.getClass() != getClass()) {
			return false;
		}
		final KpiStatusDescription o = (KpiStatusDescription) obj;
		return Objects.equals(expression, o.expression) && Objects.equals(graphic, o.graphic);
	}

	@Override
	public String toString() {
		// A null graphic is left out rather than printed as null.
		return expression + (null == graphic ? "" : " (" + graphic + ")");
	}

}
