package com.selsaren.fwk.ordering.impl;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.fwk.ordering.IComparator;

/**
 * Orders epochs by decreasing id: the most recent epoch comes first.
 */
public class ReverseEpochComparator implements IComparator<IEpoch> {

	/** Serial UID */
	private static final long serialVersionUID = 1L;

	/** The shared instance */
	public static final ReverseEpochComparator INSTANCE = new ReverseEpochComparator();

	@Override
	public int compare(IEpoch e1, IEpoch e2) {
		// Swapping the arguments reverses the order and stays free of overflow.
		return Long.compare(e2.getId(), e1.getId());
	}
}
