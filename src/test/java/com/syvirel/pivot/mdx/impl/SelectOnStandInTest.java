package com.syvirel.pivot.mdx.impl;

import static com.syvirel.pivot.mdx.impl.StandInFixture.cells;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvirel.pivot.mdx.utils.impl.MdxPrinter;
import com.syvirel.stub.StandInCube;
import com.syvirel.stub.StandInManager;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * SELECT statements run through the engine on the stand-in cube; the expected values are sums
 * over stubs/sales.csv.
 */
public class SelectOnStandInTest {

	@Test
	public void levelMembersOnRows() throws Exception {
		// The country sums come from the city sums: France is Lyon 41 + Paris 95 = 136, and
		// Germany is Berlin 80 + Munich 68 = 148.
		assertEquals("136 148 58", cells("SELECT [Measures].[Quantity.SUM] ON COLUMNS,"
				+ " [Geography].[Geography].[Country].Members ON ROWS FROM [Sales]"));
	}

	@Test
	public void resultAsTableAndTree() throws Exception {
		final String mdx = "SELECT [Measures].[Quantity.SUM] ON COLUMNS,"
				+ " [Geography].[Geography].[Country].Members ON ROWS FROM [Sales]";
		final StringBuilder out = new StringBuilder();
		// The printer passes each output line to the consumer, which appends it with a newline so
		// the text can be searched.
		final MdxPrinter printer = new MdxPrinter(line -> out.append(line).append('\n'));
		printer.print(mdx, StandInFixture.MANAGER);
		// print writes one line per axis member, with its unique name and caption, then a Cells
		// section that lists VALUE, FORMATTED_VALUE and the ordinal of each cell.
		assertTrue(out.toString(), out.toString().contains("\n[Geography].[Geography].[Country].&[Germany];Germany;")
				&& out.toString().contains("\nCells\nVALUE;FORMATTED_VALUE;CELL_ORDINAL\n136;136;0\n148;148;1\n58;58;2\n"));
		// The buffer is emptied so that the check after prettyPrint sees only the padded grid it
		// writes.
		out.setLength(0);
		printer.prettyPrint(mdx, StandInFixture.MANAGER);
		assertTrue(out.toString(), out.toString().contains("| [Geography].[Geography].[Country].&[Germany] |                       148 |"));
	}

	@Test
	public void crossJoinNonEmptyAndSlicer() throws Exception {
		// 2024 only; Germany x Cheese and Italy x Bread have no fact and are left out
		assertEquals("3 9 6 18 19 34 18 17 18 2", cells("SELECT [Measures].[Quantity.SUM] ON COLUMNS,"
				+ " NON EMPTY CrossJoin([Geography].[Geography].[Country].Members, [Product].[Product].[Product].Members)"
				+ " ON ROWS FROM [Sales] WHERE [Time].[Time].[Year].[2024]"));
		// a slicer set of one tuple over two hierarchies
		assertEquals("36", cells("SELECT [Measures].[Quantity.SUM] ON COLUMNS FROM [Sales]"
				+ " WHERE {([Geography].[Geography].[France], [Time].[Time].[2024])}"));
	}

	@Test
	public void calculatedMembersAndSets() throws Exception {
		// Filter keeps only France (696.5) and Germany (529.75), since Italy's 275.25 is not above
		// 500. France's price is then 696.5 / 136, shown as 5.12.
		assertEquals("5.12 696.5 3.58 529.75", cells("WITH MEMBER [Measures].[Price] AS"
				+ " [Measures].[Amount.SUM] / [Measures].[Quantity.SUM], FORMAT_STRING = '#,##0.00'"
				+ " SET [Big] AS Filter([Geography].[Geography].[Country].Members, [Measures].[Amount.SUM] > 500)"
				+ " SELECT {[Measures].[Price], [Measures].[Amount.SUM]} ON COLUMNS, [Big] ON ROWS FROM [Sales]"
				+ " CELL PROPERTIES VALUE, FORMATTED_VALUE"));
		// Each row gives three cells: the upper-cased name, the quantity as a string, and big or
		// small around an amount of 500.
		assertEquals("FRANCE 136 big GERMANY 148 big ITALY 58 small", cells("WITH"
				+ " MEMBER [Measures].[Name] AS UCase([Geography].[Geography].CurrentMember.Name)"
				+ " MEMBER [Measures].[Qty] AS CStr([Measures].[Quantity.SUM])"
				+ " MEMBER [Measures].[Size] AS IIf([Measures].[Amount.SUM] > 500, 'big', 'small')"
				+ " SELECT {[Measures].[Name], [Measures].[Qty], [Measures].[Size]} ON COLUMNS,"
				+ " [Geography].[Geography].[Country].Members ON ROWS FROM [Sales]"));
		// rows listed one by one are planned as one range of countries
		assertEquals("696.5 1393.0 529.75 1059.5", cells("WITH MEMBER [Measures].[P] AS [Measures].[Amount.SUM] * 2"
				+ " SELECT {[Measures].[Amount.SUM], [Measures].[P]} ON COLUMNS,"
				+ " {[Geography].[Geography].[France], [Geography].[Geography].[Germany]} ON ROWS FROM [Sales]"));
	}

	/**
	 * January 2024 gives 9, then 21 for January 2023, then 27 for December 2023, so PrevMember
	 * crosses the year boundary.
	 */
	@Test
	public void timeNavigation() throws Exception {
		// per 2024 month: its quantity, the same month of 2023, the month before
		assertEquals("9 21 27 21 39 9 25 41 21 22 35 25 29 35 22 38 27 29", cells("WITH"
				+ " MEMBER [Measures].[LastYear] AS ([Measures].[Quantity.SUM],"
				+ " ParallelPeriod([Time].[Time].[Year], 1, [Time].[Time].CurrentMember))"
				+ " MEMBER [Measures].[Prev] AS ([Measures].[Quantity.SUM], [Time].[Time].CurrentMember.PrevMember)"
				+ " SELECT {[Measures].[Quantity.SUM], [Measures].[LastYear], [Measures].[Prev]} ON COLUMNS,"
				+ " Descendants([Time].[Time].[2024], [Time].[Time].[Month]) ON ROWS FROM [Sales]"));
		// PTD and YTD both add January to March 2024, 9 + 21 + 25 = 55. LastPeriods(3, February)
		// gives December 2023, January and February: 27, 9, 21.
		assertEquals("55 55 27 9 21", cells("WITH"
				+ " MEMBER [Time].[Time].[PTD] AS Aggregate(PeriodsToDate([Time].[Time].[Year], [Time].[Time].[2024].[2024-03]))"
				+ " MEMBER [Time].[Time].[YTD] AS Aggregate(YTD([Time].[Time].[2024].[2024-03]))"
				+ " SELECT [Measures].[Quantity.SUM] ON COLUMNS, {[Time].[Time].[PTD], [Time].[Time].[YTD],"
				+ " LastPeriods(3, [Time].[Time].[2024].[2024-02])} ON ROWS FROM [Sales]"));
	}

	/**
	 * Each country total counts only its city from the sub-select: Paris 474.25, Berlin 257.5 and
	 * Rome 275.25.
	 */
	@Test
	public void subSelectAndVisualTotals() throws Exception {
		// the totals count Paris, Berlin and Rome only
		assertEquals("474.25 257.5 275.25", cells("SELECT [Measures].[Amount.SUM] ON COLUMNS,"
				+ " [Geography].[Geography].[Country].Members ON ROWS FROM (SELECT {[Geography].[Geography].[Paris],"
				+ " [Geography].[Geography].[Berlin], [Geography].[Geography].[Rome]} ON COLUMNS FROM [Sales])"));
		// Paris, France, All, then Berlin, Germany, All: the totals count Paris and Berlin only
		assertEquals("474.25 474.25 731.75 257.5 257.5 731.75", cells("SELECT [Measures].[Amount.SUM] ON COLUMNS,"
				+ " VisualTotals({Ascendants([Geography].[Geography].[France].[Paris]),"
				+ " Ascendants([Geography].[Geography].[Germany].[Berlin])}) ON ROWS FROM [Sales]"));
		// All, France, Paris, Germany, Berlin
		assertEquals("731.75 474.25 474.25 257.5 257.5", cells("SELECT [Measures].[Amount.SUM] ON COLUMNS,"
				+ " VisualTotals(Hierarchize({Ascendants([Geography].[Geography].[France].[Paris]),"
				+ " Ascendants([Geography].[Geography].[Germany].[Berlin])})) ON ROWS FROM [Sales]"));
	}

	/**
	 * No format string is set, so the raw double shows in full: 696.5 / 136 = 5.1213235294117645.
	 */
	@Test
	public void activeMeasures() throws Exception {
		// Amount / Quantity per country
		assertEquals("5.1213235294117645 3.579391891891892 4.745689655172414", cells("WITH MEMBER [Measures].[P] AS"
				+ " ActiveMeasure(\"ARITHMETIC_FORMULA\", \"formula\", \"(aggregatedValue[Amount.SUM], aggregatedValue[Quantity.SUM], div)\")"
				+ " SELECT {[Measures].[P]} ON COLUMNS, [Geography].[Geography].[Country].Members ON ROWS FROM [Sales]"));
		// The error names both the missing key and the measure name generated for it.
		assertEquals("The cube has no post-processor NO_SUCH_KEY (measure _ACTIVE_MEASURE_NO_SUCH_KEY_0)", StandInFixture.error(
				"WITH MEMBER [Measures].[X] AS ActiveMeasure(\"NO_SUCH_KEY\") SELECT {[Measures].[X]} ON COLUMNS FROM [Sales]"));
	}

	/** The formulas that the aggressive formula evaluation compiles give the values they give uncompiled */
	@Test
	public void aggressiveFormulaEvaluation() throws Exception {
		// The copy goes into a temporary folder so the shared fixture cube keeps the stub
		// properties without the added flag.
		final Path folder = Files.createTempDirectory("sales");
		Files.copy(Paths.get("stubs/sales.csv"), folder.resolve("sales.csv"));
		Files.write(folder.resolve("sales-context.properties"), (new String(Files.readAllBytes(
				Paths.get("stubs/sales-context.properties"))) + "\nmdx.aggressiveFormulaEvaluation=true\n").getBytes());
		final String mdx = "WITH MEMBER [Measures].[OfParent] AS IIf(IsEmpty(([Geography].[Geography].CurrentMember.Parent,"
				+ " [Measures].[Quantity.SUM])), null, [Measures].[Quantity.SUM] / ([Geography].[Geography].CurrentMember.Parent,"
				+ " [Measures].[Quantity.SUM]))"
				+ " MEMBER [Measures].[OfFrance] AS IIf(IsEmpty(([Geography].[Geography].[France], [Measures].[Quantity.SUM])), null,"
				+ " [Measures].[Quantity.SUM] / ([Geography].[Geography].[France], [Measures].[Quantity.SUM]))"
				+ " MEMBER [Measures].[Cities] AS Count(NonEmpty(Descendants([Geography].[Geography].CurrentMember,"
				+ " [Geography].[Geography].[City])))"
				+ " SELECT {[Measures].[Unit Price], [Measures].[OfParent], [Measures].[OfFrance], [Measures].[Cities]} ON COLUMNS,"
				+ " [Geography].[Geography].Members ON ROWS FROM [Sales]";
		// The same query runs on the fixture cube and on the cube with the flag, and the two
		// strings of cells must match.
		assertEquals(cells(mdx), cells(new StandInManager(new StandInCube("Sales", folder.resolve("sales.csv"))), mdx));
		// The files are deleted before the folder, because Files.delete fails on a folder that is
		// not empty. These deletes run only if the assertion passes.
		Files.delete(folder.resolve("sales.csv"));
		Files.delete(folder.resolve("sales-context.properties"));
		Files.delete(folder);
	}

}
