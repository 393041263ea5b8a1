/*
 * Counts each element passed to execute; getCount returns the running total.
 */
package com.syvirel.pivot.mdx.eval.impl;

public class CountProcedure<T> extends AllowRecyclingProcedure<T> {
	
	protected int count = 0;
	
	public CountProcedure() {}
	
	@Override
	public boolean execute(T element) {
		count++;
		return true;
	}
	
	public int getCount() {
		return count;
	}

}
