package com.selsaren.fwk.ordering.impl;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.fwk.ordering.IComparator;

/**
 * Orders epochs by increasing id: the oldest epoch comes first.
 */
public class EpochComparator implements IComparator<IEpoch> {

	/** Serial UID */
	private static final long serialVersionUID = 1L;

	/** The shared instance */
	public static final EpochComparator INSTANCE = new EpochComparator();

	@Override
	public int compare(IEpoch e1, IEpoch e2) {
		// Long.compare rather than a subtraction, which can overflow for far-apart ids and flip
		// the order.
		return Long.compare(e1.getId(), e2.getId());
	}
}
