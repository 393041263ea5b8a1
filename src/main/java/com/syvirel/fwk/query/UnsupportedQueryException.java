package com.syvirel.fwk.query;

/**
 * Raised when a queried object does not support a kind of query.
 */
public class UnsupportedQueryException extends QueryException {

	/**
	 * Serialized form version; only the type differs from QueryException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message the message
	 */
	public UnsupportedQueryException(String message) {
		super(message);
	}
}
