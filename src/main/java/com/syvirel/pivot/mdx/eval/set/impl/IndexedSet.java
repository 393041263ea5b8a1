package com.syvirel.pivot.mdx.eval.set.impl;

import com.selsaren.column.IColumnInteger;
import com.selsaren.dic.IDictionary;
import com.selsaren.index.IIndex;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.Tuples;
import com.syvirel.pivot.mdx.eval.set.IIndexedSet;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

/**
 * Implementation of an {@link IIndexedSet} over a given set of tuples, also provided by
 * an origin {@link IDictionary}, an origin {@link IIndex} and an origin {@link IColumnInteger}
 * 
 * @see IIndexedSet
 */
public class IndexedSet extends ARandomAccessSet implements IIndexedSet {
	
	/** Origin dictionary of the general index - tuples */
	protected final IDictionary<ITuple> tuples;
	
	/** Underlying general index - for each degeneracy tuple, the set of points sorted along the given function */
	protected final IIndex index;
	
	/** Underlying general sorting reference - points index for each degeneracy tuple */
	protected final IColumnInteger column;
	
	/** Undelying dimensionality - cached */
	protected final int hierarchyCount;
	
	/** Undelying size - cached */
	protected final int size;
	
	/**
	 * Default constructor from underlying
	 * ({@link #tuples}, {@link #index}, {@link #column}) triplet.
	 * 
	 * @param tuples origin dictionary of tuples in the set
	 * @param index origin indexer of point degeneracy
	 * @param column origin ordered points index for each tuple
	 */
	IndexedSet(IDictionary<ITuple> tuples, IIndex index, IColumnInteger column, int size) {
		// The range property is computed from the dictionary contents.
		this(tuples, index, column, size, Tuples.isRange(tuples));
	}
	
	/**
	 * Constructor, also allowing for external denotation of {@code isRange}.
	 * 
	 * @param tuples origin dictionary of tuples in the set
	 * @param index origin indexer of point degeneracy
	 * @param column origin ordered points index for each tuple
	 * @param isRange {@code true} iff the set has some range property
	 */
	IndexedSet(IDictionary<ITuple> tuples, IIndex index, IColumnInteger column, int size, boolean isRange) {
		super(isRange);
		
		this.column = column;
		this.index = index;
		this.tuples = tuples;
		// Reads the tuple at position 0, so the dictionary must hold at least one tuple. That
		// tuple's dimensionality stands for the whole set.
		this.hierarchyCount = tuples.read(0).getHierarchyCount();
		this.size = size;
	}

	// ISet#IHasDimensionality
	
	/** @see ISet.IHasDimensionality#getHierarchyCount() */
	@Override
	public int getHierarchyCount() {
		return hierarchyCount;
	}
	
	/** @see ISet.IHasDimensionality#getHierarchy(int) */
	@Override
	public IMdxHierarchy getHierarchy(int hierarchyIdx) {
		// Read from the first dictionary tuple on every call instead of being cached.
		return tuples.read(0).getHierarchy(hierarchyIdx);
	}
	
	// ISet#ILookup
	
	/** @see ISet.ILookup#contains(ITuple) */
	@Override
	public boolean contains(ITuple tuple) {
		// uses the encoder (i.e. origin dictionary) to get the position of the tuple (-1 if not found)
		return tuples.getPosition(tuple) >= 0;
	}

	/** @see ISet.ILookup#get(ITuple) */
	@Override
	public ITuple get(ITuple tuple) {
		// uses the encoder (i.e. origin dictionary) to get the position of the tuple (-1 if not found)
		int pos = tuples.getPosition(tuple);
		// Returns the tuple stored in the dictionary, not the argument.
		return pos >= 0 ? tuples.read(pos) : null;
	}
	
	// ISet
	
	/** @see ISet#size() */
	@Override
	public int size() {
		// Taken from the constructor argument, not from the dictionary.
		return size;
	}

	// ISet.IRandomAccess
	
	/** @see ISet.IRandomAccess#getTuple(int) */
	@Override
	public ITuple getTuple(int idx) {
		// gets the underlying point (sorting) position index for the given index
		int idxPos = column.readInt(idx);
		
		// sorting points index then contains the origin tuple position
		return tuples.read(idxPos);
	}
	
	// ISet#IIndexed

	/** @see ISet.IIndexed#find(ITuple) */
	@Override
	public int[] find(ITuple tuple) {
		// gets the original dictionary id of the given tuple
		int pos = tuples.getPosition(tuple);
		// Unknown tuple.
		if(pos < 0)
			return EMPTY_FIND_RESULT;
		
		// gets the underlying index for the given dictionary id
		TIntArrayList valuesSorted = index.getValuesSorted(pos);
		// A tuple known to the dictionary may still have no index entry.
		if(valuesSorted == null)
			return EMPTY_FIND_RESULT;
		
		// returns it as an int array
		return ((TIntList) valuesSorted).toArray();
	}
	
	// IIndexedSet

	/** @see IIndexedSet#subSet(int, int) */
	@Override
	public IIndexedSet subSet(int fromIndex, int toIndex) {
		checkIndices(fromIndex, toIndex);
		
		// An empty range gives an empty set that keeps this set's dimensionality.
		if(fromIndex == toIndex)
			return Sets.emptySet(this);
		
		return new IndexedSubSet(this, fromIndex, toIndex);
	}
}
