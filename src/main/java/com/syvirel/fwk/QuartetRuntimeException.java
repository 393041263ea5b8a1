package com.syvirel.fwk;

import com.syvirel.fwk.util.MessageUtil;

/**
 * Unchecked exception of the project. Its message can be read from a resource bundle.
 */
public class QuartetRuntimeException extends RuntimeException {

	/**
	 * Fixed so that serialized forms of this class stay compatible while the field is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates an exception with no message.
	 */
	public QuartetRuntimeException() {
		super();
	}

	/**
	 * @param message the message
	 */
	public QuartetRuntimeException(String message) {
		super(message);
	}

	/**
	 * @param message the message
	 * @param cause the cause
	 */
	public QuartetRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param cause the cause
	 */
	public QuartetRuntimeException(Throwable cause) {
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
	public QuartetRuntimeException(String bundle, String key, Object... args) {
		// The bundle is read here, when the exception is built; getMessage returns the text formed
		// then.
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
	public QuartetRuntimeException(Throwable cause, String bundle, String key, Object... args) {
		// The cause leads the argument list so that it is not mistaken for the bundle name or a
		// message argument of the overload above.
		super(MessageUtil.formMessage(bundle, key, args), cause);
	}
}
