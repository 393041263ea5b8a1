package com.syvirel.pivot.mdx.func.vb.impl;

import static com.syvirel.pivot.mdx.impl.StandInFixture.cells;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Faults found running the VB and custom functions on the stand-in cube (stubs/sales.csv).
 */
public class VbAndCustomFunctionsOnStandInTest {

	/**
	 * Len("a""b") is 3, UCase gives X'Y, and d is yes because the total quantity is 342 (136 + 148
	 * + 58), which is above 100.
	 */
	@Test
	public void doubledQuotesInStringLiterals() throws Exception {
		// a doubled quote stands for one quote, also inside a single-quoted formula
		assertEquals("3 X'Y say \"hi\" yes",
				cells("WITH MEMBER [Measures].[a] AS Len(\"a\"\"b\") MEMBER [Measures].[b] AS UCase('x''y')"
						+ " MEMBER [Measures].[c] AS \"say \"\"hi\"\"\""
						+ " MEMBER [Measures].[d] AS 'IIf([Measures].[Quantity.SUM] > 100, ''yes'', ''no'')'"
						+ " SELECT {[Measures].[a], [Measures].[b], [Measures].[c], [Measures].[d]} ON COLUMNS FROM [Sales]"));
	}

	@Test
	public void dateAddInMilliseconds() throws Exception {
		// DateAdd and DateDiff must both read "ms" as milliseconds to get back the 1500 that was
		// added.
		assertEquals("1500", cells("WITH MEMBER [Measures].[ms] AS"
				+ " DateDiff(\"ms\", CDate(\"2024-01-01\"), DateAdd(\"ms\", 1500, CDate(\"2024-01-01\")))"
				+ " SELECT {[Measures].[ms]} ON COLUMNS FROM [Sales]"));
	}
}
