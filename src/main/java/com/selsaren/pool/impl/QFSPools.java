package com.selsaren.pool.impl;

import java.util.concurrent.ForkJoinPool;

/**
 * Access to the thread pools shared by the engine.
 */
public class QFSPools {

	/** Utility class */
	protected QFSPools() {
	}

	/**
	 * @return the fork join pool shared by all the tasks of the engine
	 */
	public static ForkJoinPool commonPool() {
		// This is the JVM-wide pool, so its parallelism is the one the JVM sets for it.
		return ForkJoinPool.commonPool();
	}
}
