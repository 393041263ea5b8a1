/*
 * Checks how KpiMdxAdapter rewrites a KPI. A value that is an expression becomes a simulated
 * measure, while a bare measure name is only trimmed. A DURING window adds start, expiry and
 * status formulae, which the test reads back by formula class.
 */
package com.syvirel.biz.pivot.definitions.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvirel.biz.pivot.definitions.IKpiFormula;
import com.syvirel.biz.pivot.definitions.impl.KpiDescription.KpiProperty;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * {@link KpiMdxAdapter} turns the MDX expressions of a KPI into formulae of simulated measures,
 * trims the measure names, and adds the start and expiry formulae of a time window.
 */
public class KpiMdxAdapterTest {

	/**
	 * Every KPI here shares the name Sales, the format and the status expression; only the value
	 * and the DURING window change.
	 */
	private static KpiDescription kpi(String value, String during) {
		KpiDescription kpi = new KpiDescription();
		kpi.setUniqueName("Sales");
		kpi.set(KpiProperty.VALUE, value);
		kpi.set(KpiProperty.VALUE_FORMAT, "#.00");
		kpi.set(KpiProperty.STATUS, "IIF([Measures].[pnl] > 0, 1, -1)");
		kpi.set(KpiProperty.DURING, during);
		return kpi;
	}

	@Test
	public void testValueFormulaAndTrimmedMeasure() {
		KpiMdxAdapter adapter = new KpiMdxAdapter(kpi("[Measures].[pnl] * 2", null));
		// The expression value is replaced by the measure [Sales Value] with the same format,
		// giving two formulae: value and status.
		assertEquals(new KpiValueDescription("[Measures].[Sales Value]", "#.00"), adapter.getValue());
		assertEquals("[Measures].[Sales Status]", adapter.getStatus().getExpression());
		assertEquals(2, adapter.getFormulae().size());

		// Once trimmed, the value is a plain measure and is used as is, so only the status formula
		// remains.
		adapter = new KpiMdxAdapter(kpi("  [Measures].[pnl] ", null));
		assertEquals(new KpiValueDescription("[Measures].[pnl]", "#.00"), adapter.getValue());
		assertEquals(1, adapter.getFormulae().size());
	}

	@Test
	public void testDuringStartAndExpiry() throws Exception {
		KpiMdxAdapter adapter = new KpiMdxAdapter(kpi(" pnl ", "3 d"), true);
		assertEquals("[Measures].[Sales Start]", adapter.getStart().getExpression());
		assertEquals("[Measures].[Sales Expiry]", adapter.getExpiry().getExpression());

		// Keying by class assumes each formula class occurs at most once.
		Map<Class<?>, String> expressions = new HashMap<>();
		for (IKpiFormula f : adapter.getFormulae()) {
			expressions.put(f.getClass(), f.asCalculatedMember().getExpression());
		}
		// The window "3 d" becomes a count of 3 and the unit 'd': expiry is start plus 3 days, or
		// NULL when start is empty.
		assertEquals("IIF(IsEmpty([Measures].[Sales Start]),NULL,DateAdd('d', 3, [Measures].[Sales Start]))",
				expressions.get(DuringExpiryFormula.class));
		assertEquals("MAX(PastPeriods([Epoch].[Epoch].CurrentMember, 3, 'd'), [Measures].[Sales Instant Status])",
				expressions.get(DuringStatusFormula.class));
		String start = expressions.get(DuringStartFormula.class);
		// Only the opening and one fragment of the long CASE expression are checked; the assertion
		// message shows the whole text on failure.
		assertTrue(start, start.startsWith("CASE\n  WHEN CoalesceEmpty([Measures].[Sales Instant Status], 1) > -0.5 THEN NULL\n"
				+ "  WHEN [Measures].[Sales Status] > -0.5 THEN\n    CDate(\n      TopCount(PastPeriods("));
		assertTrue(start, start.contains("([Epoch].[Epoch].CurrentMember.PrevMember, [Measures].[Sales Start])"));
	}
}
