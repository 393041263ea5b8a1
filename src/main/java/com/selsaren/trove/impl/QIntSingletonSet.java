package com.selsaren.trove.impl;

import gnu.trove.set.hash.TIntHashSet;

/**
 * A set of ints created with a single value and sized for it.
 */
public class QIntSingletonSet extends TIntHashSet {

	/** Serial UID */
	private static final long serialVersionUID = 1L;

	/**
	 * @param value the value of the set
	 */
	public QIntSingletonSet(int value) {
		// Sized for one value. The set stays mutable, so more adds grow it.
		super(1);
		add(value);
	}
}
