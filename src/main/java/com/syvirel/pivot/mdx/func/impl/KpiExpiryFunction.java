/*
 * Resolves a KPI's expiry expression: getUniqueName reads the adapter's expiry description and
 * returns its expression, or null when none is defined, while AKpiFunction supplies the rest of
 * the behaviour.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.biz.pivot.definitions.IKpiExpiryDescription;
import com.syvirel.biz.pivot.definitions.impl.KpiMdxAdapter;

/**
 * Implementation of <code>KPI_EXPIRY</code> MDX function.
 * <p>
 * Example:
 * 
 * <pre>
 * KPIExpiry("Measures.[KPI]", KPI_VALUE)
 * </pre>
 */
public class KpiExpiryFunction extends AKpiFunction {

	private static final long serialVersionUID = 201505211602L;
	
	// ---- Constructor

	public KpiExpiryFunction() {
		super("KPIExpiry");
	}

	@Override
	public String getUniqueName(KpiMdxAdapter adapter) {
		IKpiExpiryDescription value = adapter.getExpiry();
		if (value == null) {
			return null;
		} else {
			return value.getExpression();
		}
	}

}
