package com.syvirel.pivot.mdx.impl;

import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.pivot.mdx.result.IMdxCellIterator;
import com.syvirel.stub.StandInCube;
import com.syvirel.stub.StandInManager;

import java.nio.file.Paths;
import java.util.StringJoiner;

/**
 * The stand-in cube server loaded with stubs/sales.csv, and a way to read the cells of a SELECT
 * run on it through the engine.
 */
public class StandInFixture {

	/** The manager of the stand-in cube Sales */
	public static final StandInManager MANAGER;

	static {
		// A static initializer cannot throw a checked exception. If the cube fails to load, the
		// class fails to initialize and later uses of it throw NoClassDefFoundError.
		try {
			MANAGER = new StandInManager(new StandInCube("Sales", Paths.get("stubs/sales.csv")));
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * @param mdx a SELECT on the cube Sales
	 * @return the formatted values of its cells in ordinal order, "-" for an empty cell
	 * @throws Exception if the query fails
	 */
	public static String cells(String mdx) throws Exception {
		return cells(MANAGER, mdx);
	}

	/**
	 * @param manager the manager of the queried cubes
	 * @param mdx a SELECT on one of its cubes
	 * @return the formatted values of its cells in ordinal order, "-" for an empty cell
	 * @throws Exception if the query fails
	 */
	public static String cells(IActivePivotManager manager, String mdx) throws Exception {
		// The values are joined by single spaces, so a value that contains spaces cannot be told
		// apart from several cells.
		final StringJoiner result = new StringJoiner(" ");
		final IMdxCellIterator it = MdxUtil.execute(manager, mdx).cellDataIterator();
		while (it.hasNextCell()) {
			it.nextCell();
			// An empty cell shows as "-" so that it still takes a place in the string. Other cells
			// show their FORMATTED_VALUE.
			result.add(it.getCellIsNull() ? "-" : String.valueOf(it.getPropertyValue("FORMATTED_VALUE")));
		}
		return result.toString();
	}

	/**
	 * @param mdx a SELECT on the cube Sales that must fail
	 * @return the message of the first cause of its error
	 */
	public static String error(String mdx) {
		try {
			cells(mdx);
		} catch (Exception e) {
			// Only the innermost cause's message is returned.
			Throwable cause = e;
			while (null != cause.getCause()) {
				cause = cause.getCause();
			}
			return cause.getMessage();
		}
		// The throw is outside the catch, so a query that succeeds fails the caller's test.
		throw new AssertionError("No error: " + mdx);
	}

}
