package com.syvirel.pivot.mdx;

import com.syvirel.fwk.QuartetRuntimeException;

/**
 * Unchecked exception raised by the MDX engine.
 */
public class MdxRuntimeException extends QuartetRuntimeException {

	/**
	 * Fixed so that serialized instances stay readable; changing it makes instances serialized
	 * earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 5326113749861046542L;

	/**
	 * Constructor.
	 * @param message the message
	 */
	public MdxRuntimeException(String message) {
		super(message);
	}

	/**
	 * Constructor.
	 * @param message the message
	 * @param cause the cause
	 */
	public MdxRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructor.
	 * @param cause the cause
	 */
	public MdxRuntimeException(Throwable cause) {
		super(cause);
	}

	/**
	 * Constructor with a message read from a resource bundle.
	 * @param bundle name of the resource bundle
	 * @param key key of the message in the bundle
	 * @param args arguments of the message
	 */
	public MdxRuntimeException(String bundle, String key, Object... args) {
		// A call with two strings lands here with empty args; a string with a Throwable picks the
		// fixed two-argument constructor.
		super(bundle, key, args);
	}

	/**
	 * Constructor with a cause and a message read from a resource bundle.
	 * @param cause the cause
	 * @param bundle name of the resource bundle
	 * @param key key of the message in the bundle
	 * @param args arguments of the message
	 */
	public MdxRuntimeException(Throwable cause, String bundle, String key, Object... args) {
		super(cause, bundle, key, args);
	}

}
