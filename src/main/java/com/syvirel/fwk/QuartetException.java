package com.syvirel.fwk;

import com.syvirel.fwk.util.MessageUtil;

/**
 * Checked exception of the project. Its message can be read from a resource bundle.
 */
public class QuartetException extends Exception {

	/**
	 * Fixed so that serialized forms of this class stay compatible while the field is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates an exception with no message.
	 */
	public QuartetException() {
		super();
	}

	/**
	 * @param message the message
	 */
	public QuartetException(String message) {
		super(message);
	}

	/**
	 * @param message the message
	 * @param cause the cause
	 */
	public QuartetException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param cause the cause
	 */
	public QuartetException(Throwable cause) {
		super(cause);
	}

	/**
	 * Creates an exception whose message is read from a resource bundle.
	 *
	 * @param bundle the name of the resource bundle
	 * @param key the key of the message in the bundle
	 * @param args the arguments of the message
	 * @see MessageUtil#formMessage(String, String, Object...)
	 */
	public QuartetException(String bundle, String key, Object... args) {
		// The message is read from the bundle and formatted here, once; getMessage then returns
		// that text and the bundle is not read again.
		super(MessageUtil.formMessage(bundle, key, args));
	}

	/**
	 * Creates an exception with a cause, whose message is read from a resource bundle.
	 *
	 * @param cause the cause
	 * @param bundle the name of the resource bundle
	 * @param key the key of the message in the bundle
	 * @param args the arguments of the message
	 * @see MessageUtil#formMessage(String, String, Object...)
	 */
	public QuartetException(Throwable cause, String bundle, String key, Object... args) {
		// The cause comes first so that it cannot be taken for one of the message arguments of the
		// overload above.
		super(MessageUtil.formMessage(bundle, key, args), cause);
	}
}
