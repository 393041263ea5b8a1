/*
 * Rejects any tuple found in a given set; beginFilter must run before check, because check looks
 * tuples up in the index it builds.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.eval.IFilter;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.set.IIndexedSet;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;

/**
 *
 * Filter rejecting the tuples contained in a given set
 *<p>
 */
public class ExceptFilter implements IFilter {

	protected final ISet setToExclude;
	
	protected IIndexedSet indexed;
	
	public ExceptFilter(ISet setToExclude) {
		super();
		this.setToExclude = setToExclude;
	}

	public void beginFilter() {
		// The index is built once and reused by later filter runs.
		if(null==indexed) {
		indexed = Sets.index(setToExclude, false);
		}
	}

	public void endFilter() {
		
	}

	public boolean check(ITuple tuple) {
		return ! indexed.contains(tuple);
	}



}
