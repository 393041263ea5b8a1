package com.syvirel.pivot.mdx.eval.set.impl;

import com.selsaren.dic.IDictionary;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.Tuples;
import com.syvirel.pivot.mdx.eval.set.IIndexedSet;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;

import java.util.RandomAccess;

/**
 * A set backed by a dictionary of tuples.
 * 
 * 
 */
public class DictionarySet extends ARandomAccessSet implements IIndexedSet, RandomAccess {

	/** The backing set */
	protected final IDictionary<ITuple>	tuples;
	
	/** The set hierarchy count */
	protected final int hierarchyCount;

	/**
	 * Creates a set backed by a dictionary of tuples.
	 * 
	 * @param tuples
	 *            the backing dictionary of tuples
	 */
	DictionarySet(IDictionary<ITuple> tuples) {
		this(tuples, Tuples.isRange(tuples));
	}

	/**
	 * Creates a set backed by a dictionary of tuples.
	 * 
	 * @param tuples
	 *            the backing dictionary of tuples
	 * @param isRange is the set range (at least one member is aggregated by a 'sum')
	 */
	DictionarySet(IDictionary<ITuple> tuples, boolean isRange) {
		super(isRange);
		this.tuples = tuples;
		// Reads tuple 0, so the dictionary must hold at least one tuple at construction.
		this.hierarchyCount = tuples.read(0).getHierarchyCount();
	}
	
	public int getHierarchyCount() {
		return hierarchyCount;
	}

	public IMdxHierarchy getHierarchy(int hierarchyIdx) {
		// Hierarchies are always taken from the first tuple.
		return tuples.read(0).getHierarchy(hierarchyIdx);
	}

	public boolean contains(ITuple tuple) {
		// A negative position means the tuple is absent.
		return tuples.getPosition(tuple)>=0;
	}
	
	public ITuple get(ITuple tuple) {
		int pos = tuples.getPosition(tuple);
		return pos>= 0 ?  tuples.read(pos) : null;
	}

	public int size() {
		return tuples.size();
	}

	/**
	 * @see IRandomAccessSet#getTuple(int)
	 */
	public ITuple getTuple(int index) {
		return tuples.read(index);
	}

	/**
	 * @return <code>new int[]{position}</code> if the tuple is contained in this dictionary, an empty array otherwise
	 */
	@Override
	public int[] find(ITuple tuple) {
		int pos = tuples.getPosition(tuple);
		return pos < 0 
				? new int[0]
				: new int[] { pos };
	}
	
	/**
	 * @see IIndexedSet#subSet(int, int)
	 * @see #checkIndices(int, int)
	 */
	@Override
	public IIndexedSet subSet(int fromIndex, int toIndex) {
		checkIndices(fromIndex, toIndex);
		if (fromIndex == toIndex) {
			return Sets.emptySet(this);
		}
		// IndexedSubSet keeps the IIndexedSet return type that this override declares.
		return new IndexedSubSet(this, fromIndex, toIndex);
	}


}
