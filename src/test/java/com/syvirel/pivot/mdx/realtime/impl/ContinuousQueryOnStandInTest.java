package com.syvirel.pivot.mdx.realtime.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.impl.Catalog;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.plan.impl.CellPlanResult;
import com.syvirel.pivot.mdx.result.IMdxCellIterator;
import com.syvirel.pivot.mdx.result.impl.MdxCellSet;
import com.syvirel.pivot.mdx.result.impl.MdxResult;
import com.syvirel.stub.StandInCube;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.StringJoiner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Continuous MDX queries registered through {@link MdxRegistration} on the stand-in cube, updated
 * by its commits.
 */
public class ContinuousQueryOnStandInTest {

	/**
	 * Each row of the result is one country, so each cell holds one country's quantity.
	 */
	private static final String MDX = "SELECT [Measures].[Quantity.SUM] ON COLUMNS, [Geography].[Geography].[Country].Members ON ROWS FROM [Sales]";

	/** What the callback received, one line per call */
	private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

	/**
	 * The catalog holds only this cube, so the query can only resolve against it.
	 */
	private MdxRegistration start(StandInCube cube) {
		final ICatalog catalog = new Catalog("test", Collections.singletonMap(cube.getId(), cube));
		final MdxRegistration registration = new MdxRegistration(catalog, MDX, new MdxRegistration.IRTCallback() {

			@Override
			public void onCellSet(MdxCellSet cellSet) {
				final StringJoiner cells = new StringJoiner(" ", "cells [", "]");
				// Cells come in the cell set's own order, so "cells [136 148 58]" lists one value
				// per country row.
				final IMdxCellIterator it = new MdxResult(cellSet).cellDataIterator();
				while (it.hasNextCell()) {
					it.nextCell();
					cells.add(String.valueOf(it.getPropertyValue("VALUE")));
				}
				received.add(cells.toString());
			}

			@Override
			public void onCells(IEpoch epoch, CellPlanResult.ICellPlanResultIterator it) {
				final StringJoiner cells = new StringJoiner(" ", "epoch " + epoch.getId() + " [", "]");
				// The iterator must be started before hasNext and stopped afterwards.
				it.startIteration();
				while (it.hasNext()) {
					it.next();
					// Member 1 of the tuple is taken as the country, which gives entries such as
					// "France=236".
					cells.add(it.getCurrentUnsafeTuple().getMember(1).getDiscriminator() + "=" + it.getValue());
				}
				it.stopIteration();
				received.add(cells.toString());
			}

			@Override
			public void onFailure(IEpoch epoch, MdxException e) {
				received.add("failure " + e);
			}

			@Override
			public void atRestart() {
				received.add("restart");
			}

			@Override
			public void beforeUpdate() {
			}

			@Override
			public void afterUpdate() {
			}
		});
		registration.start();
		return registration;
	}

	private String next() throws InterruptedException {
		// If nothing arrives within 10 seconds, poll returns null and the assert fails instead of
		// hanging.
		return received.poll(10, TimeUnit.SECONDS);
	}

	private static void commit(StandInCube cube, String fact) {
		// The fact's fields are split on commas, and the commit makes them one new epoch.
		cube.addFact(fact.split(","));
		cube.commit();
	}

	/** A commit sends the new value of the cell it changes, and only that one. */
	@Test(timeout = 60000)
	public void commitUpdatesTheChangedCell() throws Exception {
		final StandInCube cube = new StandInCube("Sales", Paths.get("stubs/sales.csv"));
		final MdxRegistration registration = start(cube);
		assertEquals("cells [136 148 58]", next());
		commit(cube, "France,Paris,Drinks,Coffee,2024,2024-07,100,10.00");
		// Only France appears, because the committed fact adds 100 to France alone.
		assertEquals("epoch 2 [France=236]", next());
		registration.cancel();
	}

	/**
	 * On an empty cube the first member restarts the registration, which then follows the
	 * commits until it is stopped.
	 */
	@Test(timeout = 60000)
	public void newMemberRestartsThenStopEndsUpdates() throws Exception {
		final Path header = Files.createTempFile("empty-sales", ".csv");
		// Keeps only the line at index 1 of stubs/sales.csv, so the cube starts with no cells.
		Files.write(header, Files.readAllLines(Paths.get("stubs/sales.csv")).subList(1, 2));
		final StandInCube cube = new StandInCube("Sales", header);
		final MdxRegistration registration = start(cube);
		assertEquals("cells []", next());
		commit(cube, "Spain,Madrid,Food,Bread,2024,2024-07,7,3.50");
		assertEquals("restart", next());
		// After the restart the full cell set is sent again, now holding the one committed
		// quantity.
		assertEquals("cells [7]", next());
		commit(cube, "Spain,Madrid,Food,Bread,2024,2024-07,1,1.00");
		// 7 + 1 = 8, reported at the next epoch.
		assertEquals("epoch 3 [Spain=8]", next());
		registration.cancel();
		// the stand-in notifies on the committing thread: nothing can come after commit returns
		commit(cube, "Spain,Madrid,Food,Bread,2024,2024-07,1,1.00");
		// poll with no timeout returns null at once if nothing is queued.
		assertNull(received.poll());
		Files.delete(header);
	}

}
