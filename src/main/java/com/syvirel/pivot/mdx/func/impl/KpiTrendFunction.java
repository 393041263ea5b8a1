/*
 * Resolves a KPI's trend expression: getUniqueName reads the adapter's trend description and
 * returns its expression, or null when none is defined, while AKpiFunction supplies the rest of
 * the behaviour.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.biz.pivot.definitions.IKpiTrendDescription;
import com.syvirel.biz.pivot.definitions.impl.KpiMdxAdapter;

/**
 * Implementation of <code>KPI_TREND</code> MDX function.
 * <p>
 * Example:
 * 
 * <pre>
 * KPITrend("Measures.[KPI]", KPI_VALUE)
 * </pre>
 */
public class KpiTrendFunction extends AKpiFunction {

	private static final long serialVersionUID = 1L;

	// ---- Constructor

	public KpiTrendFunction() {
		super("KPITrend");
	}

	@Override
	public String getUniqueName(KpiMdxAdapter adapter) {
		IKpiTrendDescription value = adapter.getTrend();
		if (value == null) {
			return null;
		} else {
			return value.getExpression();
		}
	}

}
