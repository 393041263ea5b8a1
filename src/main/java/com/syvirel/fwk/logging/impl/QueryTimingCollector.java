package com.syvirel.fwk.logging.impl;

import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Collects the timings of the queries: each timing is logged, at level FINE, by the logger of its
 * {@link QueryCategory category} (<code>syvirel.timing.</code> followed by the category name). A
 * timing is only built when that logger records it.
 */
public class QueryTimingCollector {

	/** Categories of queries */
	public enum QueryCategory {
		/** A query run once on a pivot */
		PIVOT_AD_HOC,
		/** A query kept up to date on a pivot */
		PIVOT_CONTINUOUS;

		/** Logger of the timings of the category */
		protected final Logger logger = Logger.getLogger("syvirel.timing." + name());
	}

	/**
	 * Only static use.
	 */
	private QueryTimingCollector() {
	}

	/**
	 * Collects a timing.
	 *
	 * @param category the category of the query
	 * @param timing builds the timing, called only if the timing is recorded
	 */
	public static void collectTiming(QueryCategory category, Supplier<? extends ATiming> timing) {
		// The supplier runs only when FINE is enabled on the logger of the category, for example
		// "syvirel.timing.PIVOT_AD_HOC".
		if (category.logger.isLoggable(Level.FINE)) {
			// A null timing is logged as "null".
			category.logger.fine(String.valueOf(timing.get()));
		}
	}
}
