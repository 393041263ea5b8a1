package com.syvirel.biz.pivot.impl;

/**
 * Helpers about the resources the cube server lets the engine use.
 */
public class PivotUtils {

	private PivotUtils() {
	}

	/**
	 * @return the number of cores the queries may use: the processors available to the JVM
	 */
	public static int retrieveNumberOfAllowedCores() {
		// Read on every call, not cached; the result is never below one.
		return Runtime.getRuntime().availableProcessors();
	}

}
