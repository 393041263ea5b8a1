package com.syvirel.pivot.mdx.eval.set.impl;

import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.Tuples;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;

import java.util.Collection;
import java.util.List;
import java.util.RandomAccess;

/**
 * Random access set backed by a random access list of tuples.
 */
class RandomAccessListSet extends ARandomAccessSet implements RandomAccess {
	
	/** Underlying tuples */
	protected final List<ITuple> tuples;
	
	/** First tuple, giving the dimensionality of the set */
	protected final ITuple first;
	
	/** Constructor from RandomAccess + List */
	<L extends RandomAccess & List<ITuple>> RandomAccessListSet(L tuples) {
		// The range property is computed by scanning the list.
		this(tuples, Tuples.isRange((Collection<ITuple>)tuples));
	}
	
	/** Constructor exposing {@code isRange} property */
	<L extends RandomAccess & List<ITuple>> RandomAccessListSet(L tuples, boolean isRange) {
		super(isRange);
		// The list is stored as given, without a copy.
		this.tuples = tuples;
		// The list must not be empty, because get(0) throws on an empty list. The first tuple
		// gives the dimensionality of the whole set.
		this.first = tuples.get(0);
	}

	// ISet#IHasDimensionality
	
	/** @see ISet.IHasDimensionality#getHierarchyCount() */
	@Override
	public int getHierarchyCount() {
		return first.getHierarchyCount();
	}
	
	/** @see ISet.IHasDimensionality#getHierarchy(int) */
	@Override
	public IMdxHierarchy getHierarchy(int hierarchyIdx) {
		return first.getHierarchy(hierarchyIdx);
	}
	
	// ISet
	
	/** @see ISet#size() */
	@Override
	public int size() {
		return tuples.size();
	}
	
	// ISet.IRandomAccess
	
	/** @see ISet.IRandomAccess#getTuple(int) */
	@Override
	public ITuple getTuple(int index) {
		return tuples.get(index);
	}
}
