package com.syvirel.pivot.mdx.eval;

import com.syvirel.pivot.mdx.MdxException;

/**
 * Thrown when members or tuples that must share their hierarchies do not.
 */
public class IncompatiblePathsException extends MdxException {

	/**
	 * Kept fixed so that serialized instances stay readable across builds; change it only when the
	 * serialized form changes.
	 */
	private static final long serialVersionUID = 2914530912265093386L;

	/**
	 * Constructor.
	 * @param message the message
	 */
	public IncompatiblePathsException(String message) {
		super(message);
	}

	/**
	 * Constructor with a message read from a resource bundle.
	 * @param bundle name of the resource bundle
	 * @param key key of the message in the bundle
	 * @param args arguments of the message
	 */
	public IncompatiblePathsException(String bundle, String key, Object... args) {
		super(bundle, key, args);
	}

}
