package com.syvirel.pivot.mdx;

import com.syvirel.fwk.QuartetException;

/**
 * Checked exception raised by the MDX engine (parsing, resolution, planning, evaluation).
 */
public class MdxException extends QuartetException {

	/**
	 * Fixed so that serialized instances stay readable; changing it makes instances serialized
	 * earlier fail to deserialize.
	 */
	private static final long serialVersionUID = -2284920386271653471L;

	/**
	 * Constructor without message.
	 */
	public MdxException() {
		super();
	}

	/**
	 * Constructor.
	 * @param message the message
	 */
	public MdxException(String message) {
		super(message);
	}

	/**
	 * Constructor.
	 * @param message the message
	 * @param cause the cause
	 */
	public MdxException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructor.
	 * @param cause the cause
	 */
	public MdxException(Throwable cause) {
		super(cause);
	}

	/**
	 * Constructor with a message read from a resource bundle.
	 * @param bundle name of the resource bundle
	 * @param key key of the message in the bundle
	 * @param args arguments of the message
	 */
	public MdxException(String bundle, String key, Object... args) {
		// Two strings land here with no args; a string and a Throwable pick the two-argument
		// constructor, since varargs overloads are tried last.
		super(bundle, key, args);
	}

	/**
	 * Constructor with a cause and a message read from a resource bundle.
	 * @param cause the cause
	 * @param bundle name of the resource bundle
	 * @param key key of the message in the bundle
	 * @param args arguments of the message
	 */
	public MdxException(Throwable cause, String bundle, String key, Object... args) {
		super(cause, bundle, key, args);
	}

}
