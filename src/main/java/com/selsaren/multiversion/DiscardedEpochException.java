package com.selsaren.multiversion;

/**
 * Thrown when a version needed by a computation has been discarded.
 */
public class DiscardedEpochException extends RuntimeException {

	/** Serial UID */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message the message
	 */
	public DiscardedEpochException(String message) {
		// Unchecked, so computations need not declare it.
		super(message);
	}
}
