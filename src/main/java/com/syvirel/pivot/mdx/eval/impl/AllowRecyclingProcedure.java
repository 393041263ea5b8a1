package com.syvirel.pivot.mdx.eval.impl;

import com.syvirel.pivot.mdx.eval.IIterationProcedure;

/**
 * @param <T> type of object for which the cursor should be recycled
 *
 */
public abstract class AllowRecyclingProcedure<T> implements IIterationProcedure<T> {
	
	/**
	 * Subclasses accept cursor recycling and should not keep an element past its execute call.
	 */
	@Override
	public boolean allowCursorRecycling() {
		return true;
	}
}
