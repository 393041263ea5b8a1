package com.syvirel.fwk.ordering.impl;

import com.syvirel.fwk.ordering.IComparator;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Puts a given list of objects first, in the order of that list; the other objects come after
 * them, in {@link NaturalOrderComparator natural order}.
 *
 * @param <T> the type of the compared objects
 */
public class CustomComparator<T> implements IComparator<T> {

	private static final long serialVersionUID = 1L;

	/** Natural order of the other objects */
	protected static final NaturalOrderComparator NATURAL_ORDER = new NaturalOrderComparator();

	/** Position of each first object */
	protected Map<T, Integer> firstObjects = Collections.emptyMap();

	/**
	 * Sets the objects that come first.
	 *
	 * @param firstObjects the objects that come first, in their order
	 */
	public void setFirstObjects(List<T> firstObjects) {
		final Map<T, Integer> positions = new HashMap<>();
		for (T o : firstObjects) {
			// A duplicate keeps its first position, and positions stay consecutive: [B, B, A]
			// gives B=0, A=1.
			positions.putIfAbsent(o, positions.size());
		}
		// The new map replaces the old one in a single assignment, and the given list is not kept.
		this.firstObjects = positions;
	}

	@Override
	public int compare(T o1, T o2) {
		final Integer p1 = firstObjects.get(o1);
		final Integer p2 = firstObjects.get(o2);
		if (p1 != null) {
			// A listed object comes before any unlisted one; two listed objects keep the order of
			// the list.
			return p2 != null ? Integer.compare(p1, p2) : -1;
		} else if (p2 != null) {
			return 1;
		}
		// Only objects outside the list reach the natural order.
		return NATURAL_ORDER.compare(o1, o2);
	}
}
