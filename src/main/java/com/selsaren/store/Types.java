package com.selsaren.store;

/**
 * Codes of the types of the fields of the datastore.
 */
public final class Types {

	/** Type of a field holding any object */
	public static final int TYPE_OBJECT = 0;

	/** Constants only */
	private Types() {
	}
}
