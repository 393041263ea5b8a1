package com.selsaren.util.impl;

/**
 * Low level helpers that bypass the compiler checks.
 */
public class UnsafeUtil {

	/** Utility class */
	protected UnsafeUtil() {
	}

	/**
	 * Throws the given throwable as it is, even a checked exception that the calling method does
	 * not declare.
	 *
	 * @param t the throwable to throw
	 */
	public static void throwException(Throwable t) {
		// The explicit RuntimeException type argument makes the compiler see an unchecked throw,
		// so no throws clause is needed.
		UnsafeUtil.<RuntimeException> sneakyThrow(t);
	}

	/**
	 * The erased cast lets a checked throwable pass as an unchecked one.
	 *
	 * @param t the throwable to throw
	 * @param <T> the type the throwable is seen as
	 * @throws T always
	 */
	@SuppressWarnings("unchecked")
	protected static <T extends Throwable> void sneakyThrow(Throwable t) throws T {
		// The cast is erased and not checked at run time, so t is thrown with its real class. A
		// null t throws a NullPointerException.
		throw (T) t;
	}
}
