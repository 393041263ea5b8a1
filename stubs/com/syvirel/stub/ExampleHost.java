// Stand-in for the cube server: the example host that loads the fact file and runs MDX read from standard input.
package com.syvirel.stub;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.fwk.Registry;
import com.syvirel.pivot.mdx.impl.BasicDrillthroughExecutor;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.impl.BasicCreateExecutor;
import com.syvirel.pivot.mdx.impl.BasicDropExecutor;
import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.parser.impl.MdxParsingUtils;
import com.syvirel.pivot.mdx.plan.impl.CellPlan;
import com.syvirel.pivot.mdx.realtime.impl.MdxRegistration;
import com.syvirel.pivot.mdx.statement.ICreateStatement;
import com.syvirel.pivot.mdx.statement.IDropStatement;
import com.syvirel.pivot.mdx.statement.IStatement;
import com.syvirel.pivot.mdx.utils.impl.MdxPrinterBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Starts the engine on a stand-in cube <code>Sales</code> loaded from <code>stubs/sales.csv</code>
 * (or the file given as first argument), then runs the statements read from standard input, one
 * per line, and prints their results. A failed statement prints its error; the next line still
 * runs.
 */
public class ExampleHost {

	/** The manager of the cubes */
	protected final StandInManager manager;

	/** The id of the host's one session */
	public static final String SESSION = "host";

	/** The context values of the sessions */
	protected final StandInContextValues contextValues;

	/** The continuous queries registered by SUBSCRIBE and not stopped yet */
	protected final List<MdxRegistration> registrations = new ArrayList<MdxRegistration>();

	/**
	 * @param manager the manager of the cubes
	 */
	public ExampleHost(StandInManager manager) {
		this.manager = manager;
		this.contextValues = new StandInContextValues(manager);
	}

	/**
	 * Runs one statement, chosen by its first word.
	 *
	 * @param line the statement
	 * @throws Exception if it fails
	 */
	public void run(String line) throws Exception {
		final String first = line.trim().split("[\\s(]", 2)[0].toUpperCase(Locale.ROOT);
		contextValues.enter(SESSION);
		switch (first) {
		case "SELECT":
		case "WITH":
			new MdxPrinterBuilder().build().print(MdxUtil.execute(manager, line));
			break;
		case "DRILLTHROUGH":
			final BasicDrillthroughExecutor drillthrough = new BasicDrillthroughExecutor(
					Registry.create(ICatalog.class, "temp", manager.getActivePivots()), line, null);
			drillthrough.execute();
			new MdxPrinterBuilder().build().print(drillthrough.getResult());
			break;
		case "CREATE":
		case "UPDATE":
		case "DROP":
			define(line);
			break;
		case "SUBSCRIBE":
			subscribe(line.trim().substring(first.length()).trim());
			break;
		case "UNSUBSCRIBE":
			for (MdxRegistration r : registrations) {
				r.cancel();
			}
			System.out.println("Stopped " + registrations.size() + " subscription(s)");
			registrations.clear();
			break;
		case "COMMIT":
			commit(line.trim().substring(first.length()).trim());
			break;
		default:
			throw new IllegalArgumentException("Unknown kind of statement: " + first);
		}
	}

	/**
	 * Runs a CREATE, UPDATE or DROP of a member or set in the host's session, and prints what it did.
	 *
	 * @param line the statement
	 * @throws MdxException if it fails
	 */
	public void define(String line) throws MdxException {
		final ICatalog catalog = Registry.create(ICatalog.class, "temp", manager.getActivePivots());
		final IStatement statement = MdxParsingUtils.parseMdxDefinitionStatement(line);
		if (statement instanceof IDropStatement) {
			new BasicDropExecutor(catalog, (IDropStatement) statement, line, contextValues, null).execute();
		} else {
			new BasicCreateExecutor(catalog, (ICreateStatement) statement, line, contextValues, SESSION, null).execute();
		}
		System.out.println("Done: " + statement);
	}

	/**
	 * Registers a SELECT as a continuous query whose updates are printed.
	 *
	 * @param mdx the SELECT
	 */
	public void subscribe(String mdx) {
		final MdxRegistration registration = new MdxRegistration(
				Registry.create(ICatalog.class, "temp", manager.getActivePivots()), mdx,
				new PrintingRTCallback("Subscription " + (registrations.size() + 1), System.out));
		registrations.add(registration);
		registration.start();
	}

	/**
	 * Adds facts to the cube and commits them as a new version, to master or, after
	 * <code>BRANCH name</code>, to that branch.
	 *
	 * @param facts fact lines in the format of the fact file, separated by ';', after an optional
	 *        <code>BRANCH name</code>
	 */
	public void commit(String facts) {
		final StandInCube cube = (StandInCube) manager.getActivePivots().values().iterator().next();
		final String[] words = facts.split("\\s+", 3);
		final boolean onBranch = words.length > 1 && "BRANCH".equalsIgnoreCase(words[0]);
		final String branch = onBranch ? words[1] : IEpoch.MASTER_BRANCH_NAME;
		if (onBranch) {
			facts = words.length > 2 ? words[2] : "";
		}
		for (String fact : facts.split(";")) {
			if (!fact.isBlank()) {
				cube.addFact(fact.split(","));
			}
		}
		System.out.println("Committed epoch " + cube.commit(branch).getEpochId() + (onBranch ? " on branch " + branch : ""));
	}

	/**
	 * @param args <code>--show-plan</code> to show the cell plan of each query in a window, then
	 *        the fact file; both optional
	 * @throws Exception if the fact file cannot be read
	 */
	public static void main(String[] args) throws Exception {
		if (args.length > 0 && "--show-plan".equals(args[0])) {
			System.setProperty(CellPlan.DISPLAY_PROPERTY, "true");
			args = Arrays.copyOfRange(args, 1, args.length);
		}
		final StandInCube cube = new StandInCube("Sales", Paths.get(args.length > 0 ? args[0] : "stubs/sales.csv"));
		final ExampleHost host = new ExampleHost(new StandInManager(cube));
		final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); null != line; line = in.readLine()) {
			if (line.isBlank()) {
				continue;
			}
			try {
				host.run(line);
			} catch (Exception e) {
				Throwable cause = e;
				while (null != cause.getCause()) {
					cause = cause.getCause();
				}
				System.out.println("Error: " + (cause == e ? "" : e.getMessage() + ": ") + cause.getMessage());
			}
		}
		// unless a plan window is to stay open, end now: a subscription may have started engine
		// threads that never end (e.g. the scheduler of the PastPeriods subscriptions)
		if (!Boolean.getBoolean(CellPlan.DISPLAY_PROPERTY)) {
			System.exit(0);
		}
	}

}
