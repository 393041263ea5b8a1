package com.syvirel.pivot.mdx;

/**
 * Raised when a statement names a cube that the catalog does not hold.
 */
public class UnknownMdxCubeException extends MdxException {

	/**
	 * Kept fixed for serialization; changing it makes instances serialized earlier fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = -6093377405152861218L;

	/**
	 * Constructor with a message read from a resource bundle.
	 *
	 * @param bundle name of the resource bundle
	 * @param key key of the message in the bundle
	 * @param args arguments of the message (cube name, catalog id, available cubes)
	 */
	public UnknownMdxCubeException(String bundle, String key, Object... args) {
		super(bundle, key, args);
	}

}
