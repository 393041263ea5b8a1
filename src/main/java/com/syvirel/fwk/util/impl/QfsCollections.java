package com.syvirel.fwk.util.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Helpers on collections.
 */
public class QfsCollections {

	private QfsCollections() {
	}

	/**
	 * @param list a list
	 * @param filter the condition to keep an element
	 * @return a new list with the elements of the list that pass the filter, in the same order
	 */
	public static <T> List<T> filter(List<T> list, Predicate<? super T> filter) {
		// A new list with room for every element, while the given list is left unchanged.
		final List<T> result = new ArrayList<>(list.size());
		for (T e : list) {
			if (filter.test(e)) {
				result.add(e);
			}
		}
		return result;
	}
}
