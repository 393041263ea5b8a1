package com.syvirel.pivot.mdx.impl;

import static com.syvirel.pivot.mdx.impl.StandInFixture.cells;
import static com.syvirel.pivot.mdx.impl.StandInFixture.error;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The MDX context of the stand-in cube (stubs/sales-context.properties, decoded by
 * MdxContextTranslator): its calculated member, named set and KPIs, used through the engine; the
 * expected values are computed on stubs/sales.csv.
 */
public class KpiOnStandInTest {

	/**
	 * There are four columns per country (value, goal, status, trend), and the rows are France,
	 * Germany, Italy.
	 */
	private static String kpi(String name) throws Exception {
		return cells("SELECT {KPIValue(\"" + name + "\"), KPIGoal(\"" + name + "\"), KPIStatus(\"" + name + "\"),"
				+ " KPITrend(\"" + name + "\")} ON COLUMNS, [Geography].[Geography].[Country].Members ON ROWS FROM [Sales]");
	}

	/**
	 * The goal is 9.5 per fact: France 14 facts give 133.0, Germany 16 give 152.0, Italy 6 give
	 * 57.0. So the status is 1 for France (136 >= 133), -1 for Germany, and 1 for Italy.
	 */
	@Test
	public void kpiPerCountry() throws Exception {
		// value: quantity; goal: 9.5 per fact; status: value >= goal; trend: 2024 above 2023
		assertEquals("136 133.0 1 -1 148 152.0 -1 -1 58 57.0 1 1", kpi("Volume"));
	}

	@Test
	public void contextFormulaeAndUnknownKpi() throws Exception {
		// Big Countries holds France and Germany, the two countries with amounts above 500.
		assertEquals("5.12 696.5 3.58 529.75", cells("SELECT {[Measures].[Unit Price], [Measures].[Amount.SUM]} ON COLUMNS,"
				+ " [Big Countries] ON ROWS FROM [Sales]"));
		// value: the calculated member; goal: a constant; status: 1, 0 or -1 around 5 and 4.5;
		// trend: the change of the unit price from 2023 to 2024
		assertEquals("5.12 5 1 0.06 3.58 5 -1 -0.59 4.75 5 0 -2.28", kpi("Pricing"));
		// An unknown KPI name is an error, not an empty cell.
		assertEquals("The Nope argument passed to the kpi function must be a Key Performance Indicator (KPI) name.",
				error("SELECT KPIValue(\"Nope\") ON COLUMNS FROM [Sales]"));
	}

}
