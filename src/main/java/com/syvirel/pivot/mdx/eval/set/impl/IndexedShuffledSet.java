package com.syvirel.pivot.mdx.eval.set.impl;

import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.set.IIndexedSet;

/**
 * {@link RandomShuffledSet} over an {@link IIndexedSet}, delegating lookups to it.
 */
public class IndexedShuffledSet extends RandomShuffledSet implements IIndexedSet {
	
	/** Indexed view of the underlying set */
	protected final IIndexedSet iUnderlying;
	
	/** Constructor from the underlying indexed set and the new positions order */
	IndexedShuffledSet(IIndexedSet underlying, int[] order) {
		super(underlying, order);
		this.iUnderlying = underlying;
	}


	// ILookup
	
	/** {@link ISet.ILookup#contains(ITuple)} */
	@Override
	public boolean contains(ITuple tuple) {
		// Reordering does not change membership, so lookups go straight to the underlying set.
		return iUnderlying.contains(tuple);
	}
	
	/** {@link ISet.ILookup#get(ITuple)} */
	@Override
	public ITuple get(ITuple tuple) {
		return iUnderlying.get(tuple);
	}

	/** @see ISet.IIndexed#find(ITuple) */
	@Override
	public int[] find(ITuple tuple) {
		int[] pos = iUnderlying.find(tuple);
		for(int i = 0; i < pos.length; i++)
			pos[i] = order[pos[i]];
		return pos;
	}
	
	// IIndexedSet

	/** @see IIndexedSet#subSet(int, int) */
	@Override
	public IIndexedSet subSet(int fromIndex, int toIndex) {
		// Indices are positions in the shuffled order. The subset's lookups go through this set's
		// find.
		checkIndices(fromIndex, toIndex);
		
		if(fromIndex == toIndex)
			return Sets.emptySet(this);
		
		return new IndexedSubSet(this, fromIndex, toIndex);
	}
}
