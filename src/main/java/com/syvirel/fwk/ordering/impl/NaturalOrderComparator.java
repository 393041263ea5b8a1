package com.syvirel.fwk.ordering.impl;

import com.syvirel.fwk.ordering.IComparator;

/**
 * Natural order of objects: <code>null</code> first, numbers by numeric value whatever their
 * class, then {@link Comparable} objects by {@link Comparable#compareTo(Object)}. Objects that
 * cannot be compared to each other are ordered by class name, then by their string form.
 */
public class NaturalOrderComparator implements IComparator<Object> {

	private static final long serialVersionUID = 1L;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public int compare(Object o1, Object o2) {
		// Also covers two nulls.
		if (o1 == o2) {
			return 0;
		} else if (o1 == null) {
			return -1;
		} else if (o2 == null) {
			return 1;
		}
		// Numbers of different classes compare as doubles, so Integer 1 comes before Long 2.
		if (o1 instanceof Number && o2 instanceof Number && o1.getClass() != o2.getClass()) {
			return Double.compare(((Number) o1).doubleValue(), ((Number) o2).doubleValue());
		}
		// o2 is of the class of o1 or a subclass, so compareTo receives a value it accepts.
		if (o1 instanceof Comparable && o1.getClass().isInstance(o2)) {
			return ((Comparable) o1).compareTo(o2);
		}
		if (o2 instanceof Comparable && o2.getClass().isInstance(o1)) {
			// The sign is reversed because the call is made on o2.
			return -((Comparable) o2).compareTo(o1);
		}
		// Unrelated classes never compare equal unless both the class name and the string form
		// match.
		final int c = o1.getClass().getName().compareTo(o2.getClass().getName());
		return c != 0 ? c : o1.toString().compareTo(o2.toString());
	}
}
