/*
 * Runs CREATE, UPDATE and DROP statements through the executors and then SELECTs through the
 * shared fixture, all in one session named "s". Each helper calls values.enter("s") before its own
 * work, so that a SELECT sees what an earlier definition added. After each test the MDX context of
 * the Sales cube is reset to null, which keeps one test's members and sets out of the next test.
 */
package com.syvirel.pivot.mdx.impl;

import static com.syvirel.pivot.mdx.impl.StandInFixture.MANAGER;
import static com.syvirel.pivot.mdx.impl.StandInFixture.cells;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.fwk.Registry;
import com.syvirel.pivot.mdx.parser.impl.MdxParsingUtils;
import com.syvirel.pivot.mdx.statement.ICreateStatement;
import com.syvirel.pivot.mdx.statement.IDropStatement;
import com.syvirel.pivot.mdx.statement.IStatement;
import com.syvirel.stub.StandInContextValues;

import org.junit.After;
import org.junit.Test;

/**
 * CREATE, UPDATE and DROP of session members and sets run by {@link BasicCreateExecutor} and
 * {@link BasicDropExecutor} into a session of the stand-in server, seen by the SELECTs run after
 * them in that session.
 */
public class CreateDropOnStandInTest {

	/**
	 * The rows are the three countries in the order France, Germany, Italy, so each SELECT built
	 * on this suffix gives three cells.
	 */
	private static final String BY_COUNTRY = " ON COLUMNS, [Geography].[Geography].[Country].Members ON ROWS FROM [Sales]";

	/**
	 * JUnit builds a new instance for each test, so each test gets fresh context values over the
	 * shared manager.
	 */
	private final StandInContextValues values = new StandInContextValues(MANAGER);

	/**
	 * DROP statements go to the drop executor, and every other statement, UPDATE included, is cast
	 * to ICreateStatement and run by the create executor.
	 */
	private void define(String mdx) throws Exception {
		values.enter("s");
		final ICatalog catalog = Registry.create(ICatalog.class, "temp", MANAGER.getActivePivots());
		final IStatement statement = MdxParsingUtils.parseMdxDefinitionStatement(mdx);
		if (statement instanceof IDropStatement) {
			new BasicDropExecutor(catalog, (IDropStatement) statement, mdx, values, null).execute();
		} else {
			new BasicCreateExecutor(catalog, (ICreateStatement) statement, mdx, values, "s", null).execute();
		}
	}

	private String select(String mdx) throws Exception {
		values.enter("s");
		return cells(mdx);
	}

	/**
	 * The branch is chosen by the prefix. fail throws an AssertionError, which the catch for
	 * Exception does not take, so a statement that succeeds fails the test. A failing one returns
	 * the message of its deepest cause.
	 */
	private String error(String mdx) {
		try {
			if (mdx.startsWith("SELECT")) {
				select(mdx);
			} else {
				define(mdx);
			}
			fail(mdx);
		} catch (Exception e) {
			Throwable cause = e;
			while (null != cause.getCause()) {
				cause = cause.getCause();
			}
			return cause.getMessage();
		}
		return null;
	}

	@After
	public void leaveSession() {
		MANAGER.getActivePivots().get("Sales").getContext().set(IMdxContext.class, null);
	}

	@Test
	public void createUseAndDropMember() throws Exception {
		// The FORMAT_STRING keeps two decimals, so France's 696.5 / 136 = 5.1213 shows as 5.12.
		define("CREATE MEMBER [Sales].[Measures].[Average] AS [Measures].[Amount.SUM] / [Measures].[Quantity.SUM],"
				+ " FORMAT_STRING = '#,##0.00'");
		assertEquals("5.12 3.58 4.75", select("SELECT {[Measures].[Average]}" + BY_COUNTRY));
		define("DROP MEMBER [Sales].[Measures].[Average]");
		// Once the member is dropped, the name no longer resolves as a measure.
		assertEquals("The measure Average does not exist.", error("SELECT {[Measures].[Average]}" + BY_COUNTRY));
	}

	@Test
	public void updateMemberAndSet() throws Exception {
		define("CREATE SESSION MEMBER [Sales].[Measures].[Average] AS [Measures].[Amount.SUM] / [Measures].[Quantity.SUM]");
		// The UPDATE replaces the formula, so France gives 696.5 / 14 = 49.75 and Germany gives
		// 529.75 / 16 = 33.109375.
		define("UPDATE MEMBER [Sales].[Measures].[Average] AS [Measures].[Amount.SUM] / [Measures].[contributors.COUNT]");
		assertEquals("49.75 33.109375 45.875", select("SELECT {[Measures].[Average]}" + BY_COUNTRY));
		assertEquals("The member [Measures].[Never] does not exist!",
				error("UPDATE MEMBER [Sales].[Measures].[Never] AS 1"));

		// Ranked by amount, the top two cities are Paris (474.25) and Rome (275.25), which sits
		// above Berlin's 257.5.
		define("CREATE SET [Sales].[Top] AS TopCount([Geography].[Geography].[City].Members, 2, [Measures].[Amount.SUM])");
		assertEquals("474.25 275.25", select("SELECT {[Measures].[Amount.SUM]} ON COLUMNS, [Top] ON ROWS FROM [Sales]"));
		define("DROP SET [Sales].[Top]");
		// After the drop, [Top] is read as a dimension name and fails to resolve.
		assertEquals("Cannot resolve the element [Top]: the dimension Top may not exist or may be missing from the sub-select.",
				error("SELECT {[Measures].[Amount.SUM]} ON COLUMNS, [Top] ON ROWS FROM [Sales]"));
	}

}
