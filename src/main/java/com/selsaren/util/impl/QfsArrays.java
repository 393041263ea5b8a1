package com.selsaren.util.impl;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Static helpers on arrays.
 */
public class QfsArrays {

	/** Utility class */
	protected QfsArrays() {
	}

	/**
	 * @param array the array to search
	 * @param value the value to find
	 * @return the first index of the value in the array, or -1 if it is absent
	 */
	public static int indexOf(int[] array, int value) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == value) {
				return i;
			}
		}
		// -1 is never a valid index, so contains only needs to test for a value of 0 or more.
		return -1;
	}

	/**
	 * @param array the array to search
	 * @param value the value to find
	 * @return true if the array holds the value
	 */
	public static boolean contains(int[] array, int value) {
		return indexOf(array, value) >= 0;
	}

	/**
	 * Joins the string forms of the values, separated by the separator.
	 *
	 * @param separator the separator written between two values
	 * @param values the values to join
	 * @return a builder holding the joined values
	 */
	public static StringBuilder join(String separator, Object... values) {
		// An empty array gives an empty builder. A null value is written as "null".
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(values[i]);
		}
		return sb;
	}

	/**
	 * Builds a mutable map from alternating keys and values: <code>mutableMap(k1, v1, k2, v2)</code>.
	 * The map keeps the order of the keys.
	 *
	 * @param keysAndValues the keys, each followed by its value
	 * @param <T> type of the keys and values
	 * @return a new mutable map
	 */
	@SafeVarargs
	public static <T> Map<T, T> mutableMap(T... keysAndValues) {
		// An odd count leaves the last key without a value. No arguments at all give an empty map.
		if (keysAndValues.length % 2 != 0) {
			throw new IllegalArgumentException("A value is missing for the key " + keysAndValues[keysAndValues.length - 1]);
		}
		final Map<T, T> map = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			// A repeated key takes the later value but keeps its first position.
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}
}
