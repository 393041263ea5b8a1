package com.selsaren.multiversion;

/**
 * Thrown when the version of an epoch is no longer kept and cannot be read.
 */
public class AbandonedEpochException extends RuntimeException {

	/** Serial UID */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message the message
	 */
	public AbandonedEpochException(String message) {
		// Unchecked, so readers of old epochs need not declare it.
		super(message);
	}
}
