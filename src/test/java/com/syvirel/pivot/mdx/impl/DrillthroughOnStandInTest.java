package com.syvirel.pivot.mdx.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.fwk.Registry;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.result.impl.MdxDrillthroughResultToTableConverter;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.StringJoiner;

import org.junit.Test;

/**
 * DRILLTHROUGH statements run through the engine on the stand-in cube, written out as a table.
 */
public class DrillthroughOnStandInTest {

	/** The one cell: Paris in 2023 */
	static final String CELL = " SELECT FROM [Sales] WHERE ([Geography].[Geography].[France].[Paris], [Time].[Time].[2023])";

	/**
	 * @return the header line and the rows of the drillthrough, as the table converter writes them
	 */
	static String drillthrough(String mdx) throws Exception {
		// Each call builds its own catalog over the shared manager's cubes.
		final BasicDrillthroughExecutor executor = new BasicDrillthroughExecutor(
				Registry.create(ICatalog.class, "temp", StandInFixture.MANAGER.getActivePivots()), mdx, null);
		executor.execute();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		new MdxDrillthroughResultToTableConverter(executor.getResult()).write(out);
		// trim drops the trailing line break, so the text compares with the expected lines joined
		// by "\n".
		return out.toString().trim();
	}

	@Test
	public void factsUnderTheCell() throws Exception {
		final StringJoiner expected = new StringJoiner("\n");
		expected.add("Country(Country);City(City);Category(Category);Product(Product);Year(Year);Month(Month)"
				+ ";Quantity(Quantity);Amount(Amount)");
		// The expected rows come from the CSV itself: column 1 is the city and column 4 is the
		// year.
		for (String line : Files.readAllLines(Paths.get("stubs/sales.csv"))) {
			final String[] c = line.split(",");
			if ("Paris".equals(c[1]) && "2023".equals(c[4])) {
				// The table drops a trailing zero after one decimal, so "12.50" is written as
				// "12.5". "20.0" is left as it is.
				expected.add(String.join(";", c).replaceAll("(\\.\\d)0$", "$1"));
			}
		}
		assertEquals(expected.toString(), drillthrough("DRILLTHROUGH" + CELL));
	}

	/**
	 * FIRSTROW 1 skips the first fact and MAXROWS 2 keeps the next two. The name and CAPTION
	 * wrappers still give the plain column headers.
	 */
	@Test
	public void rowsAndReturnedColumns() throws Exception {
		// the 2nd and 3rd facts of Paris in 2023, then a RETURN column that the cube does not have
		assertEquals("City(City);Product(Product);Quantity(Quantity)\nParis;Cheese;18\nParis;Bread;17",
				drillthrough("DRILLTHROUGH MAXROWS 2 FIRSTROW 1" + CELL + " RETURN name([City]), CAPTION([Product]), [Quantity]"));
		// An unknown RETURN column makes the executor throw an MdxException whose message names
		// that column.
		try {
			drillthrough("DRILLTHROUGH" + CELL + " RETURN [City], [Nope]");
			fail();
		} catch (MdxException e) {
			assertEquals("The drillthrough header Nope does not exist.", e.getMessage());
		}
	}

}
