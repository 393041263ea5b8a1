// Stand-in for the cube server: the example host that loads the fact file and runs MDX read from standard input.
package com.syvirel.stub;

import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.utils.impl.MdxPrinterBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;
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

	/**
	 * @param manager the manager of the cubes
	 */
	public ExampleHost(StandInManager manager) {
		this.manager = manager;
	}

	/**
	 * Runs one statement, chosen by its first word.
	 *
	 * @param line the statement
	 * @throws Exception if it fails
	 */
	public void run(String line) throws Exception {
		final String first = line.trim().split("[\\s(]", 2)[0].toUpperCase(Locale.ROOT);
		switch (first) {
		case "SELECT":
		case "WITH":
			new MdxPrinterBuilder().build().print(MdxUtil.execute(manager, line));
			break;
		default:
			throw new IllegalArgumentException("Unknown kind of statement: " + first);
		}
	}

	/**
	 * @param args the fact file, optional
	 * @throws Exception if the fact file cannot be read
	 */
	public static void main(String[] args) throws Exception {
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
	}

}
