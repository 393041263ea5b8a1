/*
 * Presents an underlying set as if some of its hierarchy positions were removed, without copying
 * any tuple. The constructor checks the ignored positions and stores the reduced hierarchy count,
 * and toUnderlyingIndex then maps each reduced position to its underlying one for hierarchy
 * lookups, member iteration and the wrapper tuples. Tuples that differ only at ignored positions
 * are each passed on, so the same reduced tuple can come out more than once.
 */
package com.syvirel.pivot.mdx.eval.set.impl;

import com.syvirel.pivot.mdx.eval.IIterationProcedure;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.ATuple;
import com.syvirel.pivot.mdx.eval.impl.AllowRecyclingProcedure;
import com.syvirel.pivot.mdx.eval.impl.NoRecyclingProcedure;
import com.syvirel.pivot.mdx.eval.impl.Tuples;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxMember;

import java.util.Arrays;

public class ReducedDimensionalitySet extends ASet {

	/** The indexes to skip */
	protected final int[] ignoredIndexes;
	/** The underlying set */
	protected final ISet underlying;
	/** The number of hierarchy */
	protected final int hierarchyCount;

	public ReducedDimensionalitySet(ISet set, int[] ignoredIndexes) throws IllegalArgumentException {
		super(set.isRange());
		this.underlying = set;
		this.ignoredIndexes = ignoredIndexes;
		int ignoredHierarchyCount = ignoredIndexes.length;
		int hierarchyCount =  set.getHierarchyCount();
		// At least one hierarchy must remain, so ignoring all of them, or more positions than
		// exist, is rejected.
		if(ignoredHierarchyCount >= hierarchyCount) {
			throw new IllegalArgumentException("ignoredIndexes.length >= set.getHierarchyCount(): ignoredIndexes=" + Arrays.toString(ignoredIndexes));
		}
		// Only the last entry is range-checked, so the entries are taken to be sorted in ascending
		// order.
		if(this.ignoredIndexes[ignoredHierarchyCount-1] > hierarchyCount-1) {
			throw new IllegalArgumentException("Invalid ignoredIndexes: " + Arrays.toString(ignoredIndexes));
		}
		this.hierarchyCount = hierarchyCount-ignoredIndexes.length;
	}

	@Override
	public int getHierarchyCount() {
		return hierarchyCount;
	}

	/**
	 * Walks the sorted ignored positions and moves past each one at or below the running index.
	 * Example with ignoredIndexes {1,3}: 0 stays 0; 1 becomes 2, which is below 3; 2 becomes 3,
	 * then 4.
	 */
	protected int toUnderlyingIndex(int idx) {
		int indexInUnderlying = idx;
		for(int i=0;i<ignoredIndexes.length && indexInUnderlying >= ignoredIndexes[i]; i++) {
			indexInUnderlying++;
		}
		return indexInUnderlying;
	}

	@Override
	public IMdxHierarchy getHierarchy(int index) {
		return underlying.getHierarchy(toUnderlyingIndex(index));
	}

	@Override
	public void forEachTuple(final IIterationProcedure<ITuple> procedure, boolean ordered) {
		// The recycling path reuses one wrapper and only re-points it at each underlying tuple, so
		// the procedure must not keep it after execute returns.
		if(procedure.allowCursorRecycling()) {
			// Compatible with cursor recycling
			underlying.forEachTuple(new AllowRecyclingProcedure<ITuple>() {
				final ReducedDimensionalityTuple tuple = new ReducedDimensionalityTuple(null);
				@Override
				public boolean execute(ITuple element) {
					tuple.tuple = element;
					return procedure.execute(tuple);
				}
			},ordered);
		}
		else {
			// No cursor recycling
			underlying.forEachTuple(new NoRecyclingProcedure<ITuple>() {
				@Override
				public boolean execute(ITuple element) {
					return procedure.execute(new ReducedDimensionalityTuple(element));
				}
			},ordered);
		}
	}

	@Override
	public void forEachMember(int hierarchyIdx, IIterationProcedure<IMdxMember> procedure, boolean ordered) {
		underlying.forEachMember(toUnderlyingIndex(hierarchyIdx), procedure, ordered);
	}

	@Override
	public String toString() {
		final StringBuilder sb  = new StringBuilder(123);
		sb.append('{');
		// Reuses one wrapper and writes a comma and a line separator between tuples, in underlying
		// order.
		underlying.forEachTuple(new AllowRecyclingProcedure<ITuple>() {
			ReducedDimensionalityTuple tuple = new ReducedDimensionalityTuple(null);
			boolean first = true;
			@Override
			public boolean execute(ITuple element) {
				if(first) {
					first = false;
				}
				else {
					sb.append(',').append(System.lineSeparator());
				}
				tuple.tuple = element;
				Tuples.append(tuple, sb);
				return true;
			}
		},true);
		return sb.append('}').toString();
	}

	/**
	 * Its tuple field is not final, so the recycling paths can re-point one instance at each new
	 * underlying tuple.
	 */
	protected class ReducedDimensionalityTuple extends ATuple {
		/** The underlying tuple */
		protected ITuple tuple;

		/**
		 * Constructor
		 * @param tuple The underlying tuple
		 */
		protected ReducedDimensionalityTuple(ITuple tuple) {
			this.tuple = tuple;
		}

		@Override
		public IMdxMember getMember(int index) {
			return tuple.getMember(toUnderlyingIndex(index));
		}

		@Override
		public int getHierarchyCount() {
			return ReducedDimensionalitySet.this.getHierarchyCount();
		}
	}
}
