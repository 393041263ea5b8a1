package com.syvirel.pivot.mdx.parser.impl;

import static org.junit.Assert.assertEquals;

import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.statement.ILiteral;

import org.junit.Test;

/**
 * Parses one statement of each kind through {@link MdxParsingUtils}: its toMdx() gives back the
 * text (written here in the printed form, up to white space) and parses back to the same toMdx().
 */
public class MdxRoundTripTest {

	/** Parses mdx, checks its toMdx() against mdx, then parses toMdx() again. */
	private static void assertRoundTrip(String mdx) throws MdxException {
		// The statement is parsed, then written back with toMdx.
		String written = MdxParsingUtils.parseMDX(mdx).toMdx();
		// Collapsing white space means only layout may differ from the text written in the test.
		assertEquals(mdx, written.replaceAll("\\s+", " ").trim());
		// Parsing the written text again must give exactly the same text, so writing does not
		// drift from one pass to the next.
		assertEquals(written, MdxParsingUtils.parseMDX(written).toMdx());
	}

	/** SELECT with WITH MEMBER and SET, sub-select, NON EMPTY, slicer, DIMENSION and CELL PROPERTIES. */
	@Test
	public void testSelect() throws MdxException {
		// The text is in the printed form, for example VALUE,FORMATTED_VALUE with no space after
		// the comma.
		String mdx = "WITH MEMBER [Measures].[Double] AS [Measures].[pnl.SUM] * 2, FORMAT_STRING = \"#,###\""
				+ " SET [Top] AS TopCount([Geography].[City].Members, 3, [Measures].[Double])"
				+ " SELECT NON EMPTY {[Measures].[Double], [Measures].[pnl.SUM]} ON COLUMNS,"
				+ " NON EMPTY Crossjoin([Top], [Time].[Year].Members) DIMENSION PROPERTIES MEMBER_CAPTION, [Geography].[City].[Population] ON ROWS"
				+ " FROM (SELECT {[Geography].[City].&[Paris], [Geography].[City].&[London]} ON COLUMNS FROM [Sales])"
				+ " WHERE ([Currency].[EUR], [Desk].[All].[A]) CELL PROPERTIES VALUE,FORMATTED_VALUE";
		assertRoundTrip(mdx);
	}

	/** DRILLTHROUGH with MAXROWS, FIRSTROW and RETURN. */
	@Test
	public void testDrillthrough() throws MdxException {
		assertRoundTrip("DRILLTHROUGH MAXROWS 100 FIRSTROW 10 SELECT FROM [Sales] WHERE ([Time].[2024], [Measures].[pnl.SUM])"
				+ " RETURN MemberValue([City]), [Desk], Caption([Year])");
	}

	/** CREATE MEMBER. */
	@Test
	public void testCreateMember() throws MdxException {
		assertRoundTrip("CREATE HIDDEN MEMBER [Sales].[Measures].[Twice] AS [Measures].[pnl.SUM] * 2, SOLVE_ORDER = 3");
	}

	/** CREATE SET. */
	@Test
	public void testCreateSet() throws MdxException {
		assertRoundTrip("CREATE STATIC SET [Sales].[Cities] AS {[Geography].[City].&[Paris], [Geography].[City].&[London]}");
	}

	/** CREATE KPI. */
	@Test
	public void testCreateKpi() throws MdxException {
		// The unary minus is printed with a space, as in "- 1".
		assertRoundTrip("CREATE KPI [Sales].[Margin] AS [Measures].[pnl.SUM], STATUS = IIf([Measures].[pnl.SUM] > 100, 1, - 1)");
	}

	/** UPDATE MEMBER. */
	@Test
	public void testUpdateMember() throws MdxException {
		assertRoundTrip("UPDATE MEMBER [Sales].[Measures].[Twice] AS [Measures].[pnl.SUM] * 3");
	}

	/** DROP. */
	@Test
	public void testDrop() throws MdxException {
		assertRoundTrip("DROP MEMBER [Sales].[Measures].[Twice]");
	}

	/** REFRESH: the words after REFRESH are kept, joined without separator. */
	@Test
	public void testRefresh() throws MdxException {
		// CUBE and [Sales] are joined with no space, as toMdx writes them.
		assertRoundTrip("REFRESH CUBE[Sales]");
	}

	/** A doubled quote inside a string stands for one quote; the delimiters are not part of it. */
	@Test
	public void testQuotesInStrings() throws MdxException {
		// The delimiters are not part of the value, so "" is the empty string.
		assertEquals("", ((ILiteral<?>) MdxParsingUtils.parseExpression("\"\"")).getValue());
		// Inside single quotes, '' stands for one quote, so '''' is a single '.
		assertEquals("'", ((ILiteral<?>) MdxParsingUtils.parseExpression("''''")).getValue());
		assertEquals("a\"b", ((ILiteral<?>) MdxParsingUtils.parseExpression("\"a\"\"b\"")).getValue());
	}

	/** Malformed MDX ends with an MdxException. */
	@Test(expected = MdxException.class)
	public void testMalformed() throws MdxException {
		// FROM is missing its cube, so parsing fails.
		MdxParsingUtils.parseMDX("SELECT FROM");
	}

}
