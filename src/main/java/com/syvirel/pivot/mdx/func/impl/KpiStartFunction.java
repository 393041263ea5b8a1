/*
 * Resolves a KPI's start expression: getUniqueName reads the adapter's start description and
 * returns its expression, or null when none is defined, while AKpiFunction supplies the rest of
 * the behaviour.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.biz.pivot.definitions.IKpiStartDescription;
import com.syvirel.biz.pivot.definitions.impl.KpiMdxAdapter;

/**
 * Implementation of <code>KPI_START</code> MDX function.
 * <p>
 * Example:
 * 
 * <pre>
 * KPIStart("Measures.[KPI]", KPI_VALUE)
 * </pre>
 */
public class KpiStartFunction extends AKpiFunction {
	
	private static final long serialVersionUID = 201505211602L;
	
	// ---- Constructor

	public KpiStartFunction() {
		super("KPIStart");
	}

	@Override
	public String getUniqueName(KpiMdxAdapter adapter) {
		IKpiStartDescription value = adapter.getStart();
		if (value == null) {
			return null;
		} else {
			return value.getExpression();
		}
	}

}
