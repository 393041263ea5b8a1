package com.syvirel.biz.pivot.definitions.impl;

import com.selsaren.util.impl.QfsArrays;
import com.selsaren.util.impl.QfsStrings;
import com.syvirel.pivot.mdx.MdxException;

/**
 * Converter for the <i>start</i> of the <i>during</i> expression of the {@link KpiDescription}.
 * 
 */
public class DuringStartFormula extends AKpiFormula {

	/**
	 * The following expression is used as following internally:
	 * 
	 * <ul>
	 * <li><code>%{epochSet}</code>: The {@link #EPOCH_SET} populated by {@link #generateEpochSet()}.</li>
	 * <li><code>%{instantStatus}</code>: {@link #instantStatus}</li>
	 * <li><code>%{smoothStatus}</code>: {@link #smoothStatus}</li>
	 * <li><code>%{start}</code>: The calculated measure we are currently generating that represents the <i>start</i>
	 * of the KPI.</li>
	 * <li><code>%{oldestEpoch}</code>: is <code>FirstChild</code> in ascending order or <code>LastChild</code> in
	 * descending one.</li>
	 * <li><code>%{latestEpoch}</code>: is the opposite of <code>%{oldestEpoch}</code>: <code>LastChild</code> in
	 * ascending order or <code>FirstChild</code> in descending one.</li>
	 * <li><code>%{previousEpoch}</code>: is <code>PrevMember</code> in ascending order or <code>NextMember</code> in
	 * descending one.</li>
	 * </ul>
	 */
	protected static final String FORMULA = "CASE\n  WHEN CoalesceEmpty(%{instantStatus}, 1) > -0.5 THEN NULL\n  WHEN %{smoothStatus} > -0.5 THEN\n    CDate(\n      TopCount(%{epochSet}, 1, CLng(\n        IIF(\n          CoalesceEmpty(%{instantStatus}, 1) <= -0.5 \n          AND CoalesceEmpty(([Epoch].[Epoch].CurrentMember.%{previousEpoch}, %{instantStatus}), 1) > -0.5,\n          [Epoch].[Epoch].CurrentMember.MemberValue,\n          NULL\n        )\n      )).Item(0).MemberValue\n    )\n  WHEN [Epoch].[Epoch].CurrentMember.level.ordinal = 0 THEN\n    IIF(\n      NOT [Epoch].[Epoch].CurrentMember.FirstChild IS [Epoch].[Epoch].CurrentMember.LastChild\n      AND CoalesceEmpty(([Epoch].[Epoch].CurrentMember.%{latestEpoch}.%{previousEpoch}, %{smoothStatus}), 1) > -0.5,\n      IIF(\n        CoalesceEmpty(([Epoch].[Epoch].CurrentMember.%{latestEpoch}.%{previousEpoch}, %{instantStatus}), 1) <= -0.5,\n        ([Epoch].[Epoch].CurrentMember.%{latestEpoch}.%{previousEpoch}, %{start}),\n        CDATE([Epoch].[Epoch].CurrentMember.%{latestEpoch}.MemberValue)\n      ),\n      NULL\n    )\n  ELSE\n    IIF(\n      NOT [Epoch].[Epoch].CurrentMember IS [Epoch].[Epoch].CurrentMember.Parent.%{oldestEpoch}\n      AND CoalesceEmpty(([Epoch].[Epoch].CurrentMember.%{previousEpoch}, %{smoothStatus}), 1) > -0.5,\n      IIF(\n        CoalesceEmpty(([Epoch].[Epoch].CurrentMember.%{previousEpoch}, %{instantStatus}), 1) <= -0.5,\n        ([Epoch].[Epoch].CurrentMember.%{previousEpoch}, %{start}),\n        CDATE([Epoch].[Epoch].CurrentMember.MemberValue)),\n      NULL\n    )\nEND";

	/**
	 * Expression of the instant status of the KPI.
	 */
	protected final String instantStatus;
	/**
	 * Expression of the smoothed version of the {@link #instantStatus}.
	 */
	protected final String smoothStatus;
	/**
	 * <code>true</code> if the Epoch members are sorted in ascending order, <code>null</code> if the ordering is
	 * unknown
	 */
	protected final Boolean epochAscSorted;

	/**
	 * Constructor which sets the definition for the KPI we want to convert to a {@link CalculatedMemberDescription}.
	 * 
	 * @param kpi
	 *            the KPI definition
	 * @param instantStatus
	 *            {@link #instantStatus}
	 * @param smoothStatus
	 *            {@link #smoothStatus}
	 * @param epochAscSorted
	 *            {@link #epochAscSorted}
	 */
	public DuringStartFormula(KpiDescription kpi, String instantStatus, String smoothStatus, Boolean epochAscSorted) {
		super(kpi);
		this.instantStatus = instantStatus;
		this.smoothStatus = smoothStatus;
		this.epochAscSorted = epochAscSorted;
	}

	@Override
	public String getMeasure() {
		return getSimulatedMeasureName(kpi, "Start");
	}

	@Override
	public CalculatedMemberDescription asCalculatedMember() throws MdxException {
		// Checked first, so an unknown Epoch ordering fails before any member is built.
		if (null == epochAscSorted) {
			throw new MdxException("Cannot understand the ordering of Epoch dimension");
		}

		CalculatedMemberDescription equivalentMember = super.asCalculatedMember();

		// FORMULA gives a NULL start whenever the instant status is above -0.5. An empty status is
		// coalesced to 1, so it never opens a period.
		equivalentMember.setCaption(kpi.getUniqueName() + " Start");

		// The start placeholder takes this member's own unique name, so the formula reads its own
		// value at the previous epoch. A descending ordering swaps FirstChild and LastChild and
		// uses NextMember instead of PrevMember. generateEpochSet requires the KPI to have a
		// during.
		equivalentMember.setExpression(QfsStrings.format(FORMULA, QfsArrays.mutableMap("epochSet", generateEpochSet(), "instantStatus", instantStatus, "smoothStatus",
				smoothStatus, "start", equivalentMember.getUniqueName(), "oldestEpoch", epochAscSorted ? "FirstChild" : "LastChild", "latestEpoch",
				epochAscSorted ? "LastChild" : "FirstChild", "previousEpoch", epochAscSorted ? "PrevMember" : "NextMember")));

		return equivalentMember;
	}

}
