package com.syvirel.pivot.mdx.eval.impl;

import com.syvirel.pivot.mdx.eval.IIterationProcedure;

/**
 * @param <T> type of object for which the cursor should not be recycled
 *
 */
public abstract class NoRecyclingProcedure<T> implements IIterationProcedure<T> {
	
	/**
	 * Subclasses opt out of cursor recycling, so they may keep elements after execute returns.
	 */
	@Override
	public boolean allowCursorRecycling() {
		return false;
	}
}
