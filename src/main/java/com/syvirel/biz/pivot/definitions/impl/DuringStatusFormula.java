package com.syvirel.biz.pivot.definitions.impl;

import com.selsaren.util.impl.QfsArrays;
import com.selsaren.util.impl.QfsStrings;
import com.syvirel.pivot.mdx.MdxException;

/**
 * <p>
 * Intermediate formula for {@link KpiDescription#getDuring()} time smoothing.
 * <b>Instant status</b> represents the uncorrected status of a KPI at a given epoch and is internal to smoothing mechanism.
 * <br>
 * <b>Status</b> is the KPI status smoothed over time, and the same status is exposed to the end-user.
 * Its {@link #asCalculatedMember()} is the maximum instant status over the generated epoch set.
 * <p>
 * @see DuringInstantStatusFormula
 * 
 *
 */
public class DuringStatusFormula extends BasicKpiFormula {

	/**
	 * Name of the formula/measure providing the current status before smoothing
	 */
	protected final String instantStatus;
	
	/**
	 * @param kpi the associated KPI
	 * @param instantStatus the name of the measure providing the real instant status
	 */
	public DuringStatusFormula(KpiDescription kpi, String instantStatus) {
		// Built for the STATUS property, so this smoothed formula stands in for the KPI's status
		// when a during clause is set.
		super(kpi, KpiDescription.KpiProperty.STATUS);
		this.instantStatus = instantStatus;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public CalculatedMemberDescription asCalculatedMember() throws MdxException {
		CalculatedMemberDescription cmd = super.asCalculatedMember();
		
		// Compute highest status over the period using MAX
		String template = "MAX(%{epochs}, %{instantStatus})";
		// The instant status name is placed verbatim into the MDX, so it must already be a valid
		// measure reference. MAX keeps the worst (highest) instant status over the epochs from
		// generateEpochSet().
		String expression = QfsStrings.format(template, QfsArrays.mutableMap("epochs", generateEpochSet(), "instantStatus", instantStatus));
		cmd.setExpression(expression);
		
		return cmd;
	}
	
	/**
	 * <p>
	 * Intermediate formula that computes the raw status when {@link KpiDescription#getDuring()} is provided.
	 * <p>
	 * 
	 *
	 */
	public static class DuringInstantStatusFormula extends BasicKpiFormula {

		/**
		 * @param kpi the associated KPI
		 */
		public DuringInstantStatusFormula(KpiDescription kpi) {
			super(kpi, KpiDescription.KpiProperty.STATUS);
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public String getMeasure() {
			// Overridden so the instant status gets its own measure name, distinct from the
			// smoothed status built for the same STATUS property.
			return getSimulatedMeasureName(kpi, "Instant Status");
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public CalculatedMemberDescription asCalculatedMember() throws MdxException {
			CalculatedMemberDescription cmd = super.asCalculatedMember();
			// The caption suffix tells the instant member apart from the smoothed status member of
			// the same KPI.
			cmd.setCaption(kpi.getUniqueName() + " Instant Status");
			return cmd;
		}
	}

}
