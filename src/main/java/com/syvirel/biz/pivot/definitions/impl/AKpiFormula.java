package com.syvirel.biz.pivot.definitions.impl;

import com.selsaren.pivot.util.impl.MdxNamingUtil;
import com.syvirel.biz.pivot.definitions.IKpiDescription;
import com.syvirel.biz.pivot.definitions.IKpiFormula;
import com.syvirel.fwk.impl.Pair;
import com.syvirel.pivot.mdx.MdxException;

import java.util.regex.Matcher;

/**
 * Base implementation of {@link IKpiFormula}.
 *
 */
public abstract class AKpiFormula implements IKpiFormula {

	/**
	 * The KPI definition
	 */
	protected final KpiDescription kpi;

	/**
	 * Constructor which sets the definition for the KPI we want to convert to a {@link CalculatedMemberDescription}.
	 *
	 * @param kpi
	 *            the KPI definition
	 */
	public AKpiFormula(KpiDescription kpi) {
		this.kpi = kpi;
	}

	@Override
	public CalculatedMemberDescription asCalculatedMember() throws MdxException {
		CalculatedMemberDescription equivalentMember = new CalculatedMemberDescription();

		equivalentMember.setUniqueName(getMeasure());
		// The simulated measure is always hidden.
		equivalentMember.setVisible(false);

		return equivalentMember;
	}

	/**
	 * Generate a dynamically simulated measure name from a KPI part.
	 *
	 * @param kpi
	 *            the KPI
	 * @param name
	 *            the name of the part that will be simulated by said measure (ex.
	 *            <code>"Value"</code>)
	 *
	 * @return the quoted unique name of the simulated measure
	 */
	protected static String getSimulatedMeasureName(IKpiDescription kpi, String name) {
		// For a KPI with unique name "Sales" and name "Value", this gives the measure name "Sales
		// Value" quoted under the Measures dimension.
		return MdxNamingUtil.quote("Measures", String.format("%s %s", kpi.getUniqueName(), name));
	}

	/**
	 * Get the value of the during field of {@link #kpi} as a {@link Pair pair} whose left is the duration and the right
	 * is the time unit.
	 *
	 * @return the "during" {@link Pair pair}, or <code>null</code> if the KPI has no during
	 * @throws MdxException
	 *             if the <code>kpi</code> has a <code>during</code> which does not match the
	 *             {@link IKpiDescription#DURING_PATTERN entire expected format}.
	 */
	protected Pair<Integer, String> parseDuring() throws MdxException {
		String kpiDuring = kpi.getDuring();
		if (kpiDuring != null) {
			// matches() requires the whole during string to fit the pattern, not just a part of
			// it.
			Matcher matches = IKpiDescription.DURING_PATTERN.matcher(kpi.getDuring());

			if (matches.matches()) {
				int duration = Integer.valueOf(matches.group(1));
				String unit = matches.group(2);

				return new Pair<Integer, String>(duration, unit);
			}

			throw new MdxException("Invalid definition of during in KPI " + kpi);
		}

		return null;
	}

	/**
	 * The set of past Epoch periods, <code>PastPeriods([Epoch].[Epoch].CurrentMember, %d, '%s')</code>, where:
	 *
	 * <ul>
	 * <li><code>%d</code>: the duration as returned by {@link Pair#getLeft()} from {@link #parseDuring()}.</li>
	 * <li><code>%s</code>: the unit as returned by {@link Pair#getRight()} from {@link #parseDuring()}.</li>
	 * </ul>
	 */
	protected static final String EPOCH_SET = String.format("%3$s(%1$s.%2$s, %%d, '%%s')",
			MdxNamingUtil.quote("Epoch", "Epoch"), "CurrentMember",
			"PastPeriods");

	/**
	 * {@link #EPOCH_SET} populated using {@link #parseDuring()}.
	 * 
	 * @return the Epoch set
	 * @throws MdxException
	 *             if something goes wrong during the {@link #parseDuring()}
	 */
	protected String generateEpochSet() throws MdxException {
		// Requires the KPI to have a during: parseDuring returns null otherwise.
		Pair<Integer, String> during = parseDuring();

		// EPOCH_SET uses positional arguments and escaped %%d and %%s, so only duration and unit
		// remain. Duration 3 with unit "d" gives PastPeriods(<quoted Epoch>.CurrentMember, 3,
		// 'd').
		return String.format(EPOCH_SET, during.getLeft(), during.getRight());
	}
}
