/*
 * Resolves a KPI's value expression: getUniqueName reads the adapter's value description and
 * returns its expression, or null when none is defined, while AKpiFunction supplies the rest of
 * the behaviour.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.biz.pivot.definitions.IKpiValueDescription;
import com.syvirel.biz.pivot.definitions.impl.KpiMdxAdapter;

/**
 * Implementation of <code>KPI_VALUE</code> MDX function.
 * <p>
 * Example:
 * 
 * <pre>
 * KPIValue("[Measures].[URLs Number]")
 * </pre>
 */
public class KpiValueFunction extends AKpiFunction {

	private static final long serialVersionUID = 1L;

	public KpiValueFunction() {
		super("KPIValue");
	}

	@Override
	public String getUniqueName(KpiMdxAdapter adapter) {
		IKpiValueDescription value = adapter.getValue();
		if (value == null) {
			return null;
		} else {
			return value.getExpression();
		}
	}

}
