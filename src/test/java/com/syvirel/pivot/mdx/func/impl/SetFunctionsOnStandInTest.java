package com.syvirel.pivot.mdx.func.impl;

import static com.syvirel.pivot.mdx.impl.StandInFixture.cells;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Set functions run through the engine on the stand-in cube; the expected values are sums over
 * stubs/sales.csv (cities: Lyon 41, Paris 95, Berlin 80, Munich 68, Rome 58).
 */
public class SetFunctionsOnStandInTest {

	/** Subset, and Head and the two-argument TopCount that resolve to it */
	@Test
	public void subsetHeadAndTopCountWithoutValue() throws Exception {
		// Subset starts at 0, so (1, 3) gives Paris, Berlin, Munich: 95 80 68. Head 2 and TopCount
		// without a value both keep the first two cities, Lyon and Paris: 41 95. Subset from 3
		// gives Munich and Rome: 68 58. The braces keep the repeated cities.
		assertEquals("95 80 68 41 95 41 95 68 58", cells("SELECT [Measures].[Quantity.SUM] ON COLUMNS,"
				+ " {Subset([Geography].[Geography].[City].Members, 1, 3), Head([Geography].[Geography].[City].Members, 2),"
				+ " TopCount([Geography].[Geography].[City].Members, 2), Subset([Geography].[Geography].[City].Members, 3)}"
				+ " ON ROWS FROM [Sales]"));
	}

	/** ASC keeps the cities under their countries, the countries ordered by their own values */
	@Test
	public void hierarchicalOrderComparesParents() throws Exception {
		// The countries ascend as Italy 58, France 136, Germany 148. Within each country the
		// cities ascend too: Lyon 41 before Paris 95, Munich 68 before Berlin 80.
		assertEquals("58 41 95 68 80", cells("SELECT [Measures].[Quantity.SUM] ON COLUMNS,"
				+ " Order([Geography].[Geography].[City].Members, [Measures].[Quantity.SUM], ASC) ON ROWS FROM [Sales]"));
	}

	/** Drilling a crossjoin keeps each tuple of it (its cursor is recycled while iterated) */
	@Test
	public void drilldownOnCrossjoin() throws Exception {
		// Both tuples share Drinks. Each country's row must stay its own tuple even though the
		// crossjoin reuses one cursor.
		final String franceGermanyDrinks = "CrossJoin({[Geography].[Geography].[France], [Geography].[Geography].[Germany]},"
				+ " {[Product].[Product].[Drinks]})";
		// France, Lyon, Paris, Germany, Berlin, Munich (Drinks)
		assertEquals("53 12 41 95 33 62", cells("SELECT [Measures].[Quantity.SUM] ON COLUMNS,"
				+ " DrilldownLevel(" + franceGermanyDrinks + ") ON ROWS FROM [Sales]"));
		// France, Germany, Munich (Drinks)
		assertEquals("53 95 62", cells("SELECT [Measures].[Quantity.SUM] ON COLUMNS, DrilldownMemberTop("
				+ franceGermanyDrinks + ", {[Geography].[Geography].[Germany]}, 1, [Measures].[Quantity.SUM]) ON ROWS FROM [Sales]"));
	}

	/** The CaseSensitive argument of the members search is FALSE by default */
	@Test
	public void membersSearchCaseSensitivity() throws Exception {
		// Paris, then Rome alone: AllMember and France hold a lower-case r
		assertEquals("95 58", cells("SELECT [Measures].[Quantity.SUM] ON COLUMNS,"
				+ " {MembersNameSearch([Geography].[Geography], \"pa\"), MembersNameSearch([Geography].[Geography], \"R\", 2, TRUE)}"
				+ " ON ROWS FROM [Sales]"));
	}

	/** A recursive drilldown stops when a candidate has nothing left to expand */
	@Test(timeout = 30000)
	public void recursiveDrilldownWithEmptyExpansion() throws Exception {
		// Bread only: France, Germany, Berlin, Munich; Italy has no bread, so Rome is left out
		assertEquals("23 42 39 3", cells("SELECT [Measures].[Quantity.SUM] ON COLUMNS, NON EMPTY DrilldownMember("
				+ "{[Geography].[Geography].[France], [Geography].[Geography].[Italy], [Geography].[Geography].[Germany]},"
				+ " {[Geography].[Geography].[Italy], [Geography].[Geography].[Germany]}, RECURSIVE)"
				+ " ON ROWS FROM [Sales] WHERE [Product].[Product].[Food].[Bread]"));
	}

	/** LastPeriods of no member is an empty set */
	@Test
	public void lastPeriodsOfNoMember() throws Exception {
		// 2023 has no previous member, so there is nothing to count back from. The set is empty,
		// the query has no cells, and the string is empty.
		assertEquals("", cells("SELECT [Measures].[Quantity.SUM] ON COLUMNS,"
				+ " LastPeriods(2, [Time].[Time].[2023].PrevMember) ON ROWS FROM [Sales]"));
	}
}
