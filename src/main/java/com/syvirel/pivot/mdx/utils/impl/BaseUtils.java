package com.syvirel.pivot.mdx.utils.impl;

import java.util.Collection;
import java.util.concurrent.ForkJoinTask;

/**
 * Small collection of utility methods
 */
public class BaseUtils {

	/**
	 * Variant of {@link ForkJoinTask#invokeAll(Collection)} usable outside a fork join pool:
	 * outside a pool, the tasks are invoked one after the other.
	 * 
	 * @param tasks Fork join tasks to execute and wait for completion
	 * @param <T> Fork join task type
	 */
	public static <T extends ForkJoinTask<?>> void safeInvokeAll(Collection<T> tasks) {
		// A null collection is a no-op.
		if(tasks != null) {
			// Inside a pool the tasks are forked and joined together.
			if(ForkJoinTask.inForkJoinPool()) {
				ForkJoinTask.invokeAll(tasks);
			}
			else {
				// Outside a pool each task runs in the calling thread. An exception from one task
				// propagates at once, and later tasks are not run.
				for(T t : tasks) {
					t.invoke();
				}
			}
		}
	}

	/**
	 * Variant of {@link ForkJoinTask#invokeAll(ForkJoinTask...)} usable outside a fork join pool:
	 * outside a pool, the tasks are invoked one after the other.
	 * 
	 * @param tasks Fork join tasks to execute and wait for completion
	 * @param <T> Fork join task type
	 */
	@SafeVarargs
	public static <T extends ForkJoinTask<?>> void safeInvokeAll(T... tasks) {
		// Same rules as the collection variant: null is a no-op and there is sequential fallback
		// outside a pool.
		if(tasks != null) {
			if(ForkJoinTask.inForkJoinPool()) {
				ForkJoinTask.invokeAll(tasks);
			}
			else {
				for(int i = 0 ; i < tasks.length ; i++) {
					tasks[i].invoke();
				}
			}
		}
	}
}
