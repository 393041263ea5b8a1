package com.syvirel.pivot.mdx.eval.set.impl;

import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.set.IIndexedSet;

import java.util.Arrays;

/**
 * {@link SubSet} of an {@link IIndexedSet}, using the origin index for lookups.
 */
public class IndexedSubSet extends SubSet implements IIndexedSet {
	
	/** Indexed origin of the {@link SubSet} */
	protected final IIndexedSet indexedOrigin;
	
	/** Constructor from default IIndexedSet + fromInex / toIndex range parameters */
	IndexedSubSet(IIndexedSet origin, int from, int to) {
		super(origin, from, to);
		this.indexedOrigin = origin;
	}

	// ILookup
	
	/** {@code true} iff one of the origin positions of the tuple lies in this sub set range */
	@Override
	public boolean contains(ITuple tuple) {
		int[] f = indexedOrigin.find(tuple);
		for(int i = 0; i < f.length; i++) {
			int fi = f[i];
			// Half-open range [from, to) in origin positions.
			if(fi >= from && fi < to)
				return true;
		}
		return false;
	}
	
	/** Origin tuple if contained in this sub set, {@code null} otherwise */
	@Override
	public ITuple get(ITuple tuple) {
		return contains(tuple) ? indexedOrigin.get(tuple) : null;
	}
	
	// Indexed
	
	/** Origin positions of the tuple, keeping only those in this sub set range */
	@Override
	public int[] find(ITuple tuple) {
		int[] f = indexedOrigin.find(tuple);
		// Compacts in place from the end: an out-of-range entry is overwritten by the last kept
		// one and end shrinks. Kept positions may change order. With f = {3, 9, 5} and range [4,
		// 8), the result is {5}. This writes into the array returned by the origin's find.
		int end = f.length-1;
		for(int i = end; i >= 0; i--) {
			int fi = f[i];
			if(fi < from || fi >= to) {
				// out of range: replaced by the last kept position
				if(i < end)
					f[i] = f[end];
				end--;
			}
		}
		
		// The array is returned as it is when nothing was dropped, and trimmed to end + 1
		// otherwise.
		return end == f.length - 1 ? f : Arrays.copyOf(f, end+1);
	}

	// IIndexed

	/** @see IIndexedSet#subSet(int, int) */
	@Override
	public IIndexedSet subSet(int fromIndex, int toIndex) {
		if(fromIndex == toIndex)
			return Sets.emptySet(this);
		// Indices are relative to this subset and are shifted by from. The new subset points at
		// the origin directly rather than nesting.
		return new IndexedSubSet(indexedOrigin, from + fromIndex, from + toIndex);
	}
}
