package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.ILocation;

import java.util.LinkedHashSet;

/**
 * A set of {@link ILocation locations} that keeps the order in which they were added.
 */
public class LocationSet extends LinkedHashSet<ILocation> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates an empty set.
	 */
	public LocationSet() {
		super();
	}

	/**
	 * @param expectedSize the number of locations the set is expected to hold
	 */
	public LocationSet(int expectedSize) {
		super(Math.max(16, (int) (expectedSize / 0.75f) + 1));
	}

}
