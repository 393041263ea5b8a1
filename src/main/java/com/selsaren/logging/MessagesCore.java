package com.selsaren.logging;

import java.util.logging.Logger;

/**
 * The message bundle of the core classes, and the loggers that use it.
 */
public class MessagesCore {

	/** Base name of the resource bundle of the core messages */
	public static final String BUNDLE = "activepivot-core";

	private MessagesCore() {
	}

	/**
	 * @param clazz a class
	 * @return the logger named after the class, with the core message bundle
	 */
	public static Logger getLogger(Class<?> clazz) {
		// Throws an IllegalArgumentException if a logger of this name was already given another
		// bundle.
		return Logger.getLogger(clazz.getName(), BUNDLE);
	}
}
