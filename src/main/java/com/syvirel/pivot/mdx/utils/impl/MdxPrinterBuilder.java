package com.syvirel.pivot.mdx.utils.impl;

import java.io.PrintStream;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Builder for {@link MdxPrinter}
 * </p>
 *
 *
 */
public class MdxPrinterBuilder {
	// DEFAULTS
	/** The logger used (null means we use System.out: PrintStreamLogger(System.out)) */
	protected MdxPrinter.IMdxPrinterLogger logger = null;

	/** List of cell properties */
	protected Collection<String> cellProps;

	/** List of member properties */
	protected Collection<String> memberProps;

	/**
	 * Sets the {@link MdxPrinter.IMdxPrinterLogger}.
	 *
	 * @param logger
	 *            The logger to use
	 * @return This instance for chaining purpose
	 */
	public MdxPrinterBuilder setLogger(MdxPrinter.IMdxPrinterLogger logger) {
		// Null is accepted and restores the System.out default when build is called.
		this.logger = logger;

		return this;
	}

	/**
	 * Sets the Java {@link Logger}, wrapped as a {@link MdxPrinter.IMdxPrinterLogger} that will be used by the
	 * {@link MdxPrinter} to print results.
	 *
	 * @param logger
	 *            Logger to use.
	 * @param level
	 *            Level to use to print.
	 * @return This instance for chaining.
	 */
	public MdxPrinterBuilder setLogger(Logger logger, Level level) {
		// java.util.logging discards messages below the Logger's effective level, so choosing a
		// lower level than the logger's threshold prints nothing.
		return setLogger(new PrinterLogger(logger, level));
	}

	/**
	 * Sets the {@link PrintStream}, wrapped as a {@link MdxPrinter.IMdxPrinterLogger} that will be used by the
	 * {@link MdxPrinter} to print results.
	 *
	 * @param stream
	 *            stream to use.
	 * @return This instance for chaining.
	 */
	public MdxPrinterBuilder setLogger(PrintStream stream) {
		return setLogger(new PrintStreamLogger(stream));
	}

	/**
	 *
	 * @param cellProps
	 *            List of cell properties to print
	 * @return This instance for chaining purpose
	 */
	public MdxPrinterBuilder setCellProperties(Collection<String> cellProps) {
		// Stored by reference and handed to every printer built afterwards, so all of them share
		// the same collection.
		this.cellProps = cellProps;

		return this;
	}

	/**
	 *
	 * @param memberProps
	 *            List of member properties to print
	 * @return This instance for chaining purpose
	 */
	public MdxPrinterBuilder setMembersProperties(Collection<String> memberProps) {
		this.memberProps = memberProps;

		return this;
	}

	/**
	 * Builds this instance
	 *
	 * @return The built instance
	 */
	public MdxPrinter build() {
		// System.out is read when build runs, so a System.setOut made earlier is honored and later
		// redirections are not.
		if (null == logger) {
			return new MdxPrinter(new PrintStreamLogger(System.out), cellProps, memberProps);
		} else {
			return new MdxPrinter(logger, cellProps, memberProps);
		}
	}

	/**
	 * Logger that wraps a Java {@link Logger}.
	 *
	 *
	 */
	public static class PrinterLogger implements MdxPrinter.IMdxPrinterLogger {
		/**
		 * The logger where the information will be printed.
		 */
		protected final Logger logger;

		/**
		 * The logger level where the information will be logged.
		 */
		protected final Level level;

		/**
		 * Constructor.
		 *
		 * @param logger
		 *            Logger where the information will be printed.
		 */
		public PrinterLogger(Logger logger) {
			// Defaults to Level.INFO.
			this(logger, Level.INFO);
		}

		/**
		 * Constructor.
		 *
		 * @param logger
		 *            Logger where the information will be printed.
		 * @param level
		 *            Level at which the information will be logged.
		 */
		public PrinterLogger(Logger logger, Level level) {
			super();
			this.logger = logger;
			this.level = level;
		}

		/**
		 * @see MdxPrinter.IMdxPrinterLogger#log(String)
		 */
		@Override
		public void log(String value) {
			logger.log(level, value);
		}
	}

	/**
	 * Logger that wraps a {@link PrintStream}.
	 *
	 *
	 */
	public static class PrintStreamLogger implements MdxPrinter.IMdxPrinterLogger {
		/**
		 * The stream where the information will be printed.
		 */
		protected final PrintStream stream;

		/**
		 * Constructor.
		 *
		 * @param stream
		 *            Print stream used for logging.
		 */
		public PrintStreamLogger(PrintStream stream) {
			this.stream = stream;
		}

		/**
		 * @see MdxPrinter.IMdxPrinterLogger#log(String)
		 */
		@Override
		public void log(String value) {
			// println adds a line terminator after each message, so flat output that already ends
			// in a separator ends with a blank line.
			stream.println(value);
		}
	}
}
