package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.fwk.impl.Pair;
import com.syvirel.pivot.mdx.MdxException;

public class DuringExpiryFormula extends AKpiFormula {

	/**
	 * The expression of the start of the KPI, from which the expiry is computed.
	 */
	protected final String start;

	/**
	 * Constructor which sets the definition for the KPI we want to convert to a {@link CalculatedMemberDescription}.
	 *
	 * @param kpi
	 *            the KPI definition
	 * @param start
	 *            {@link #start}
	 */
	public DuringExpiryFormula(KpiDescription kpi, String start) {
		super(kpi);
		this.start = start;
	}

	@Override
	public String getMeasure() {
		return getSimulatedMeasureName(kpi, "Expiry");
	}

	@Override
	public CalculatedMemberDescription asCalculatedMember() throws MdxException {
		CalculatedMemberDescription equivalentMember = super.asCalculatedMember();

		equivalentMember.setCaption(kpi.getUniqueName() + " Expiry");
		// Requires the KPI to have a during, because a null pair is dereferenced below.
		Pair<Integer, String> during = parseDuring();
		// With start S and during 3 'd', this gives IIF(IsEmpty(S),NULL,DateAdd('d', 3, S)); an
		// empty start gives an empty expiry.
		equivalentMember.setExpression("IIF(IsEmpty(" + start + "),NULL,DateAdd('" + during.getRight() + "', "
				+ during.getLeft() + ", " + start + "))");

		return equivalentMember;
	}
}
