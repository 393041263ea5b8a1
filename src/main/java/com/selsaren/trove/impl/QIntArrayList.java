package com.selsaren.trove.impl;

import gnu.trove.list.array.TIntArrayList;

/**
 * A growable list of ints.
 */
public class QIntArrayList extends TIntArrayList {

	/** Serial UID */
	private static final long serialVersionUID = 1L;

	/** Creates an empty list. */
	public QIntArrayList() {
		// Trove's default capacity.
		super();
	}
}
