package com.syvirel.pivot.mdx.eval.impl;

import com.syvirel.pivot.mdx.eval.IFilter;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.set.IIndexedSet;

/**
 * Keeps only tuples contained in the given set. The set is held by reference, so later changes to
 * it affect checks. There is no per-pass state, so begin and end do nothing.
 */
public class ContainsFilter implements IFilter {

	protected final IIndexedSet setToCheck;
	
	public ContainsFilter(IIndexedSet iSet) {
		setToCheck = iSet;
	}
	
	@Override
	public void beginFilter() {}

	@Override
	public void endFilter() {}
	
	/**
	 * Method checking the input tuple is contained or not inside the input indexed set
	 */
	@Override
	public boolean check(ITuple tuple) {
		return setToCheck.contains(tuple);
	}
}
