package com.syvirel.pivot.mdx.utils.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * Map whose keys are classes and whose values are instances of their key: it holds at most
 * one object of each type.
 */
public class ClassMap {

	/** The values, keyed by their class */
	protected final Map<Class<?>, Object> values = new HashMap<Class<?>, Object>();

	/**
	 * @param clazz a class
	 * @return the value stored for this class, <code>null</code> if none
	 */
	public <T> T get(Class<T> clazz) {
		// cast checks the stored value against the key class. A missing key gives null, which cast
		// returns unchanged.
		return clazz.cast(values.get(clazz));
	}

	/**
	 * Stores a value for a class, replacing any previous one.
	 *
	 * @param clazz the class
	 * @param value the value
	 * @return the previous value, <code>null</code> if none
	 */
	public <T> T put(Class<T> clazz, T value) {
		// Keys match by class equality, not by assignability. A value stored under a superclass is
		// not found by asking for a subclass.
		return clazz.cast(values.put(clazz, value));
	}

	/**
	 * Copies all the values of another map into this one.
	 *
	 * @param other the map to copy
	 */
	public void putAll(ClassMap other) {
		// For classes present in both maps, the other map's values replace this map's.
		values.putAll(other.values);
	}

	/**
	 * Removes all the values.
	 */
	public void clear() {
		values.clear();
	}

	@Override
	public String toString() {
		return values.toString();
	}

}
