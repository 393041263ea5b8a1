/*
 * Resolves a KPI's goal expression: getUniqueName reads the adapter's goal description and returns
 * its expression, or null when none is defined, while AKpiFunction supplies the rest of the
 * behaviour.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.biz.pivot.definitions.IKpiGoalDescription;
import com.syvirel.biz.pivot.definitions.impl.KpiMdxAdapter;

/**
 * Implementation of <code>KPI_GOAL</code> MDX function.
 * <p>
 * Example:
 * 
 * <pre>
 * KPIGoal("Measures.[KPI]", KPI_VALUE)
 * </pre>
 */
public class KpiGoalFunction extends AKpiFunction {

	private static final long serialVersionUID = 1L;
	
	// ---- Constructor

	public KpiGoalFunction() {
		super("KPIGoal");
	}

	@Override
	public String getUniqueName(KpiMdxAdapter adapter) {
		IKpiGoalDescription value = adapter.getGoal();
		if (value == null) {
			return null;
		} else {
			return value.getExpression();
		}
	}

}
