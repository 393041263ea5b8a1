package com.syvirel.fwk.query;

import com.syvirel.fwk.QuartetException;

/**
 * Raised when a query fails.
 */
public class QueryException extends QuartetException {

	/**
	 * Serialized form version of this exception.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message the message
	 */
	public QueryException(String message) {
		super(message);
	}

	/**
	 * @param message the message
	 * @param cause the cause
	 */
	public QueryException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param cause the cause
	 */
	public QueryException(Throwable cause) {
		super(cause);
	}
}
