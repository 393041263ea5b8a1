package com.selsaren.util.impl;

import java.util.concurrent.CancellationException;

/**
 * Polls the interruption flag of the current thread from long loops, and stops the work with a
 * {@link CancellationException} once the thread has been interrupted.
 */
public class InterruptionUtil {

	/** Utility class */
	protected InterruptionUtil() {
	}

	/**
	 * Throws if the current thread has been interrupted. The interruption flag is cleared by the
	 * check.
	 *
	 * @throws CancellationException if the current thread was interrupted
	 */
	public static void checkInterruption() {
		// Thread.interrupted clears the flag. A caller that catches the exception and still needs
		// the flag must interrupt the thread again.
		if (Thread.interrupted()) {
			throw new CancellationException("The current thread was interrupted");
		}
	}

	/**
	 * Throws if the current thread has been interrupted, naming where the check took place.
	 *
	 * @param context name of the work that checks, reported in the exception message
	 * @throws CancellationException if the current thread was interrupted
	 */
	public static void checkInterruption(String context) {
		if (Thread.interrupted()) {
			// The message is only built once an interruption is seen.
			throw new CancellationException("The current thread was interrupted during " + context);
		}
	}

	/**
	 * Throws if the current thread has been interrupted. The message names the method found
	 * <code>depth</code> frames above the caller (0 is the caller itself), which is read only
	 * once the interruption is seen.
	 *
	 * @param depth number of frames above the caller to name in the message
	 * @throws CancellationException if the current thread was interrupted
	 */
	public static void checkInterruption(int depth) {
		if (Thread.interrupted()) {
			// The stack is only walked on the interrupted path, since filling it in costs far more
			// than the check.
			final StackTraceElement[] stack = new Throwable().getStackTrace();
			// stack[0] is this method and stack[1] its caller.
			final int i = Math.min(stack.length - 1, depth + 1);
			throw new CancellationException("The current thread was interrupted in " + stack[i]);
		}
	}
}
