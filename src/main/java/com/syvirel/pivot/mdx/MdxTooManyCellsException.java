package com.syvirel.pivot.mdx;

/**
 * Raised when the result of a query would hold more cells than the configured limit.
 */
public class MdxTooManyCellsException extends MdxException {

	/**
	 * Kept fixed for serialization; changing it makes instances serialized earlier fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 3650824729012875410L;

	/**
	 * Constructor with a message read from a resource bundle.
	 *
	 * @param bundle name of the resource bundle
	 * @param key key of the message in the bundle
	 * @param args arguments of the message (cell count, limit, axis sizes)
	 */
	public MdxTooManyCellsException(String bundle, String key, Object... args) {
		super(bundle, key, args);
	}

}
