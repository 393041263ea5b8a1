package com.syvirel.pivot.mdx.eval.set.impl;

import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.Tuples;
import com.syvirel.pivot.mdx.eval.set.IIndexedSet;
import com.syvirel.pivot.mdx.meta.IHasDimensionality;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;

import java.util.Arrays;
import java.util.RandomAccess;

/**
 * Implementation of the empty {@link ISet}. Corresponds to a direct (static) knowledge of the dimensionality
 * of the set, which might be useful for {@link AggregationSet} evaluations.
 */
public class EmptySet extends ARandomAccessSet implements IIndexedSet, RandomAccess {
	
	/** Dimensionality of this {@link EmptySet}, as an array of distinct {@link IMdxHierarchy}. */
	protected final IMdxHierarchy[] hierarchies;
	
	/**
	 * Default constructor from an object of known dimensionality.
	 * 
	 * @param from object of known dimensionality
	 */
	EmptySet(IHasDimensionality from) {
		// Hierarchies are taken from the given object, so the empty set keeps the dimensionality
		// of whatever it replaces.
		this(Tuples.extractHierarchies(from));
	}
	
	/**
	 * Constructor from an array of distinct hierarchies (underlying dimensionality of the set).
	 *  
	 * @param hierarchies underlying set dimensionality
	 */
	EmptySet(IMdxHierarchy[] hierarchies) {
		super(false);
		
		// The array is stored as given; hashCode and equals read it, so it must not be changed
		// after construction.
		this.hierarchies = hierarchies;
	}
	
	// ISet.IHasDimensionality

	/** {@link ISet#getHierarchyCount()} */
	public int getHierarchyCount() {
		return hierarchies.length;
	}
	
	/** {@link ISet#getHierarchy(int)} */
	public IMdxHierarchy getHierarchy(int hierarchyIdx) {
		return hierarchies[hierarchyIdx];
	}
	
	// ISet.ILookup
	
	/** {@link ISet#contains(ITuple)} */
	public boolean contains(ITuple tuple) {
		return false;
	}
	
	/** {@link ISet#get(ITuple)} */
	public ITuple get(ITuple tuple) {
		return null;
	}
	
	// ISet
	
	/** {@link ISet#size()} */
	public int size() {
		return 0;
	}
	
	// ISet.IRandomAccess

	/** {@link ISet.IRandomAccess#getTuple(int)} */
	public ITuple getTuple(int index) {
		// An empty set has no valid index, so every call throws.
		throw new IllegalArgumentException();
	}

	// ISet.IIndexed
	
	/** {@link ISet.IIndexed#find(ITuple)} */
	public int[] find(ITuple tuple) {
		return EMPTY_FIND_RESULT;
	}
	
	// IIndexedSet
	
	/** {@link IIndexedSet#subSet(int, int)} */
	public IIndexedSet subSet(int fromIndex, int toIndex) {
		// It can be an empty set only in the case indices are legal
		if(fromIndex == toIndex && fromIndex == 0)
			return Sets.emptySet(this);
		
		// The only legal range is [0, 0); every other pair of indices throws.
		throw new IllegalArgumentException();
	}
	
	// Object.hashCode() and Object.equals(Object)

	/** {@link Object#hashCode()} */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash depends only on the hierarchies, matching equals: empty sets over the same
		// hierarchies in the same order are equal.
		result = prime * result + Arrays.hashCode(hierarchies);
		return result;
	}

	/** {@link Object#equals(Object)} */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so an instance of a subclass never equals a plain EmptySet.
		if (getClass() != obj.getClass())
			return false;
		EmptySet other = (EmptySet) obj;
		if (!Arrays.equals(hierarchies, other.hierarchies))
			return false;
		return true;
	}
}
