/*
 * Wraps one existing tuple as a one-element indexed set. It takes its hierarchies and range flag
 * from that tuple and matches lookups by tuple equality.
 */
package com.syvirel.pivot.mdx.eval.set.impl;

import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.set.IIndexedSet;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;

import java.util.RandomAccess;

public class SingletonSet extends ARandomAccessSet implements IIndexedSet, RandomAccess {

	protected final ITuple tuple;

	SingletonSet(ITuple tuple) {
		super(tuple.isRange());
		this.tuple = tuple;
	}

	/**
	 * Unlike the range check in subSet, this check throws IllegalArgumentException.
	 */
	protected void checkIndex(int index) {
		if (index != 0) {
			throw new IllegalArgumentException();
		}
	}

	@Override
	public int size() {
		return 1;
	}

	@Override
	public ITuple getTuple(int index) {
		checkIndex(index);
		return tuple;
	}

	@Override
	public int getHierarchyCount() {
		return tuple.getHierarchyCount();
	}

	@Override
	public IMdxHierarchy getHierarchy(int index) {
		return tuple.getHierarchy(index);
	}

	@Override
	public boolean contains(ITuple tuple) {
		return this.tuple.equals(tuple);
	}

	@Override
	public ITuple get(ITuple tuple) {
		return contains(tuple) ? this.tuple : null;
	}

	@Override
	public int[] find(ITuple tuple) {
		// A new array is built on each call, with 0 on a match and empty otherwise.
		return contains(tuple) ? new int[] { 0 } : new int[0];
	}

	@Override
	public IIndexedSet subSet(int fromIndex, int toIndex) {
		// fromIndex must be 0, and toIndex may only be 0, which gives an empty set, or 1, which
		// gives this set.
		checkIndex(fromIndex);
		
		if (fromIndex == toIndex) {
			return Sets.emptySet(this);
		}
		
		if (toIndex != 1) {
			throw new IndexOutOfBoundsException();
		}

		return this;
	}
}
