/*
 * Shows a random-access set under a wider dimensionality, answering each hierarchy either from a
 * fixed template member or from the underlying set's column, as chosen by the inTemplate and
 * mapping arrays the parent constructor builds. Tuple access and iteration wrap underlying tuples
 * in a decorating tuple: one reused wrapper for recycling procedures, a new one per tuple
 * otherwise. subSet builds a range view after bounds checks.
 */
package com.syvirel.pivot.mdx.eval.set.impl;

import com.selsaren.util.impl.InterruptionUtil;
import com.syvirel.pivot.mdx.eval.IIterationProcedure;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.set.IRandomAccessSet;
import com.syvirel.pivot.mdx.meta.IHasDimensionality;
import com.syvirel.pivot.mdx.meta.IMdxMember;

/**
 * An augmented dimensionality random access set. That is to say, a set augmented
 * with a template of members.
 * 
 * 
 */
public class AugmentedDimensionalityRandomAccessSet extends AugmentedDimensionalitySet<IRandomAccessSet> implements
		IRandomAccessSet {

	/**
	 * Augmented dimensionality for random access set.
	 * 
	 * @see AugmentedDimensionalitySet
	 * 
	 * @param dimensionality
	 * @param set
	 * @param template
	 * @throws IllegalArgumentException
	 */
	protected AugmentedDimensionalityRandomAccessSet(IHasDimensionality dimensionality, IRandomAccessSet set,
			IMdxMember[] template) throws IllegalArgumentException {
		super(dimensionality, set, template);
	}

	public int size() {
		return underlying.size();
	}

	/**
	 * @see AugmentedDimensionalityTuple
	 * @see IRandomAccessSet#getTuple(int)
	 */
	public ITuple getTuple(int index) {
		// A fresh wrapper per call, so the caller gets its own tuple rather than a shared recycled
		// cursor.
		return new AugmentedDimensionalityTuple(underlying.getTuple(index));
	}

	public IMdxMember getMember(int index, int hierarchyIndex) {
		// A template hierarchy holds the same member at every index, so index is ignored there.
		if (inTemplate[hierarchyIndex]) {
			return getMemberInTemplate(hierarchyIndex);
		} else {
			return underlying.getMember(index, mapping[hierarchyIndex]);
		}
	}

	public void forEachTuple(IIterationProcedure<ITuple> procedure, boolean ordered, int from, int to) {
		if (procedure.allowCursorRecycling()) {
			underlying.forEachTuple(new AllowRecyclingAugmentedProcedure(procedure), ordered, from, to);
		} else {
			underlying.forEachTuple(new NoRecyclingAugmentedProcedure(procedure), ordered, from, to);
		}
	}

	public void forEachMember(int hierarchyIndex, IIterationProcedure<IMdxMember> procedure, boolean ordered, int from,
			int to) {
		// An empty range visits nothing, even on a template hierarchy.
		if (from >= to) {
			return;
		} else if (inTemplate[hierarchyIndex]) {
			// The single template member is visited once, whatever the range length, and the
			// procedure's result is not needed.
			procedure.execute(getMemberInTemplate(hierarchyIndex));
		} else {
			int ci=-1;
			final int hIndex = mapping[hierarchyIndex];
			for (int i = from; i < to; i++) {
				// ci starts at -1, so interruption is checked on the first step and then every 128
				// steps (0, 128, 256...).
				if ((++ci & 0x7f) == 0)
					InterruptionUtil.checkInterruption();
				if (!procedure.execute(underlying.getMember(i, hIndex))) {
					return;
				}
			}
		}
	}

	public IRandomAccessSet subSet(int fromIndex, int toIndex) {
		checkIndices(fromIndex, toIndex);
		if (fromIndex == toIndex) {
			return Sets.emptySet(this);
		}
		return new SubSet(this, fromIndex, toIndex);
	}

	/**
	 * Same checks as {@link ARandomAccessSet#checkIndices(int, int)}.
	 * 
	 * @param fromIndex
	 * @param toIndex
	 * @throws IndexOutOfBoundsException
	 * @throws IllegalArgumentException
	 */
	protected void checkIndices(int fromIndex, int toIndex) throws IndexOutOfBoundsException, IllegalArgumentException {
		int size = size();
		if (fromIndex > toIndex) {
			throw new IllegalArgumentException("fromIndex > toIndex");
		}
		// This runs before the empty-range case, so on an empty set subSet(0, 0) throws rather
		// than returning an empty set.
		if (fromIndex >= size) {
			throw new IndexOutOfBoundsException("fromIndex >= size");
		}
		if (toIndex > size) {
			throw new IndexOutOfBoundsException("toIndex > size");
		}
	}

}
