package com.syvirel.pivot.mdx.eval;

import com.syvirel.pivot.mdx.MdxException;

/**
 * Thrown when sets cannot be combined (union, crossjoin, intersection) because of their dimensionalities.
 */
public class IncompatibleSetsException extends MdxException {

	/**
	 * Kept fixed so that serialized instances stay readable; change it only when the serialized
	 * form changes.
	 */
	private static final long serialVersionUID = -6094785106331360297L;

	/**
	 * Constructor with a message read from a resource bundle.
	 * @param bundle name of the resource bundle
	 * @param key key of the message in the bundle
	 * @param args arguments of the message
	 */
	public IncompatibleSetsException(String bundle, String key, Object... args) {
		super(bundle, key, args);
	}

}
