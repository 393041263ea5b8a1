package com.syvirel.pivot.mdx.epoch.impl;

import static com.syvirel.pivot.mdx.impl.StandInFixture.cells;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syvirel.stub.StandInCube;
import com.syvirel.stub.StandInManager;

import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Queries on past versions and branches of a stand-in cube: France's quantity is 136 at epoch 1,
 * 146 at epoch 2 and 151 at epoch 3 on master, and 251 at epoch 4 on the branch whatif.
 */
public class EpochOnStandInTest {

	/** A cube of its own, since the tests commit to it */
	private static StandInManager manager;

	/**
	 * The loaded file is epoch 1 on master. Each commit after it adds one epoch, so the order of
	 * the addFact and commit calls fixes the numbers the tests expect.
	 */
	@BeforeClass
	public static void commit() throws Exception {
		final StandInCube cube = new StandInCube("Sales", Paths.get("stubs/sales.csv"));
		// Adding 10 to France gives 146 at epoch 2 and adding 5 gives 151 at epoch 3. The 100
		// committed to whatif gives 251 at epoch 4, and master stays at 151.
		cube.addFact("France,Paris,Food,Bread,2024,2024-06,10,20.0".split(","));
		cube.commit();
		cube.addFact("France,Lyon,Food,Bread,2024,2024-06,5,10.0".split(","));
		cube.commit();
		cube.addFact("France,Lyon,Food,Bread,2024,2024-06,100,200.0".split(","));
		cube.commit("whatif");
		manager = new StandInManager(cube);
	}

	@Test
	public void pastEpochs() throws Exception {
		assertEquals("136 146 151", cells(manager, "SELECT [Geography].[Geography].[France] ON COLUMNS,"
				+ " [Epoch].[Epoch].[master].Children ON ROWS FROM [Sales] WHERE [Measures].[Quantity.SUM]"));
		// At epoch 2 Germany and Italy keep 148 and 58, because the commits touch only France.
		assertEquals("146 148 58", cells(manager, "SELECT [Measures].[Quantity.SUM] ON COLUMNS,"
				+ " [Geography].[Geography].[Country].Members ON ROWS FROM [Sales] WHERE [Epoch].[Epoch].[master].[2]"));
	}

	@Test
	public void branchAndUnknownEpoch() throws Exception {
		// a branch member reads the head of its branch; master is unchanged
		assertEquals("251 151", cells(manager, "SELECT [Geography].[Geography].[France] ON COLUMNS,"
				+ " {[Epoch].[Epoch].[whatif], [Epoch].[Epoch].[master]} ON ROWS FROM [Sales] WHERE [Measures].[Quantity.SUM]"));
		try {
			cells(manager, "SELECT [Measures].[Quantity.SUM] ON COLUMNS FROM [Sales] WHERE [Epoch].[Epoch].[master].[9]");
			// fail throws an AssertionError, which is not an Exception, so the catch below never
			// swallows it.
			fail("epoch 9 does not exist");
		} catch (Exception e) {
			// String.valueOf turns a null message into "null", so the check fails as an assertion
			// rather than a NullPointerException.
			assertTrue(e.getMessage(), String.valueOf(e.getMessage()).contains("[Epoch].[Epoch].[master].[9]"));
		}
	}

}
