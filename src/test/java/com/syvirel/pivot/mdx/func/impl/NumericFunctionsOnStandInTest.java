package com.syvirel.pivot.mdx.func.impl;

import static com.syvirel.pivot.mdx.impl.StandInFixture.cells;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Numeric, logical and member property functions run through the engine on the stand-in cube.
 */
public class NumericFunctionsOnStandInTest {

	/** Properties rewrites each intrinsic property into the function of the same name */
	@Test
	public void intrinsicNameProperties() throws Exception {
		// There is one row, Paris, with the columns in the order l, d, h, c: its level, dimension,
		// hierarchy and cube.
		assertEquals("[Geography].[Geography].[City] [Geography] [Geography].[Geography] Sales",
				cells("WITH MEMBER [Measures].[l] AS [Geography].[Geography].CurrentMember.Properties(\"LEVEL_UNIQUE_NAME\")"
						+ " MEMBER [Measures].[d] AS [Geography].[Geography].CurrentMember.Properties(\"DIMENSION_UNIQUE_NAME\")"
						+ " MEMBER [Measures].[h] AS [Geography].[Geography].CurrentMember.Properties(\"HIERARCHY_UNIQUE_NAME\")"
						+ " MEMBER [Measures].[c] AS [Geography].[Geography].CurrentMember.Properties(\"CUBE_NAME\")"
						+ " SELECT {[Measures].[l], [Measures].[d], [Measures].[h], [Measures].[c]} ON 0,"
						+ " {[Geography].[Geography].[France].[Paris]} ON 1 FROM [Sales]"));
	}

	/** An empty index gives no item, and a correlation with a constant is not calculated */
	@Test
	public void emptyIndexAndConstantCorrelation() throws Exception {
		// This shared prefix makes the index a NULL measure. Each query below appends only the
		// expression of x.
		final String noIndex = "WITH MEMBER [Measures].[N] AS NULL MEMBER [Measures].[x] AS ";
		// Item with a NULL index on a set gives no member, so the cell is empty and cells shows it
		// as "-".
		assertEquals("-", cells(noIndex + "[Geography].[Geography].[Country].Members.Item([Measures].[N]).Name"
				+ " SELECT {[Measures].[x]} ON COLUMNS FROM [Sales]"));
		// On a tuple, a NULL index also leaves the cell empty.
		assertEquals("-", cells(noIndex + "([Geography].[Geography].[France], [Time].[Time].[2024]).Item([Measures].[N]).Name"
				+ " SELECT {[Measures].[x]} ON COLUMNS FROM [Sales]"));
		// The constant 5 has zero variance, so the correlation's denominator is zero and the cell
		// stays empty.
		assertEquals("-", cells("WITH MEMBER [Measures].[c] AS"
				+ " Correlation([Geography].[Geography].[City].Members, [Measures].[Quantity.SUM], 5)"
				+ " SELECT {[Measures].[c]} ON COLUMNS FROM [Sales]"));
	}
}
