package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.pivot.mdx.MdxException;

/**
 * Converter of a single property of the {@link KpiDescription} into a simulated measure.
 *
 */
public class BasicKpiFormula extends AKpiFormula {

	/**
	 * The property of the KPI to simulate by this {@link BasicKpiFormula}, e.g.
	 * {@link KpiDescription.KpiProperty#VALUE} or {@link KpiDescription.KpiProperty#GOAL}.
	 */
	protected final KpiDescription.KpiProperty property;

	/**
	 * Constructor which sets the definition for the KPI we want to convert to a {@link CalculatedMemberDescription} and
	 * the <i>property</i> of the <i>KPI</i> to replace by a <i>Measure</i>.
	 * 
	 * @param kpi
	 *            the KPI definition
	 * @param property
	 *            the property to replace
	 */
	public BasicKpiFormula(KpiDescription kpi, KpiDescription.KpiProperty property) {
		super(kpi);
		this.property = property;
	}

	@Override
	public String getMeasure() {
		// A property named "value" gives the measure name "<kpi unique name> Value".
		return getSimulatedMeasureName(kpi, capitalize(property.getName()));
	}

	@Override
	public CalculatedMemberDescription asCalculatedMember() throws MdxException {
		CalculatedMemberDescription equivalentMember = super.asCalculatedMember();

		equivalentMember.setExpression(kpi.get(property));
		equivalentMember.setCaption(kpi.getUniqueName() + " " + capitalize(property.getName()));

		// Set the formatString of the format string expression (formatString or goalFormatString)
		if (property == KpiDescription.KpiProperty.VALUE) {
			equivalentMember.setFormatStringExpression(kpi.get(KpiDescription.KpiProperty.VALUE_FORMAT));
		} else if (property == KpiDescription.KpiProperty.GOAL) {
			equivalentMember.setFormatStringExpression(kpi.get(KpiDescription.KpiProperty.GOAL_FORMAT));
		}

		return equivalentMember;
	}

	/**
	 * @param value
	 *            the input string
	 * @return the provided value with first letter upper cased and lower cased for remaining chars
	 */
	protected static String capitalize(String value) {
		// The value must hold at least one character, because substring(0, 1) throws on an empty
		// string. For example "GOAL" gives "Goal".
		return value.substring(0, 1).toUpperCase() + value.substring(1).toLowerCase();
	}
}
