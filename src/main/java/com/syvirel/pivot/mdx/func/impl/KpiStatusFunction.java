/*
 * Resolves a KPI's status expression: getUniqueName reads the adapter's status description and
 * returns its expression, or null when none is defined, while AKpiFunction supplies the rest of
 * the behaviour.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.biz.pivot.definitions.IKpiStatusDescription;
import com.syvirel.biz.pivot.definitions.impl.KpiMdxAdapter;

/**
 * Implementation of <code>KPI_STATUS</code> MDX function.
 * <p>
 * Example:
 * 
 * <pre>
 * KPIStatus("Measures.[KPI]", KPI_VALUE)
 * </pre>
 */
public class KpiStatusFunction extends AKpiFunction {

	private static final long serialVersionUID = 1L;

	// ---- Constructor

	public KpiStatusFunction() {
        super("KPIStatus");
	}

	@Override
	public String getUniqueName(KpiMdxAdapter adapter) {
		IKpiStatusDescription value = adapter.getStatus();
		if (value == null) {
			return null;
		} else {
			return value.getExpression();
		}
	}

}
