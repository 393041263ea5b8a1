/*
 * Views the positions from (inclusive) to to (exclusive) of another random-access set. Every index
 * is shifted by from before it reaches that set, and no tuples are copied.
 */
package com.syvirel.pivot.mdx.eval.set.impl;

import com.syvirel.pivot.mdx.eval.IIterationProcedure;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.set.IRandomAccessSet;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxMember;

import java.util.RandomAccess;

public class SubSet extends ARandomAccessSet implements RandomAccess {
	protected final IRandomAccessSet origin;
	protected final int from;
	protected final int to;
	
	SubSet(IRandomAccessSet origin, int from, int to) {
		super(origin.isRange());
		this.origin = origin;
		this.from = from;
		this.to = to;
	}

	@Override
	public int getHierarchyCount() {
		return origin.getHierarchyCount();
	}

	@Override
	public IMdxHierarchy getHierarchy(int hierarchyIdx) {
		return origin.getHierarchy(hierarchyIdx);
	}

	@Override
	public int size() {
		return to - from;
	}

	@Override
	public ITuple getTuple(int index) {
		// Example: with from=10, index 3 reads origin position 13.
		return origin.getTuple(from + index);
	}

	@Override
	public IMdxMember getMember(int index, int hierarchyIdx) {
		return getTuple(index).getMember(hierarchyIdx);
	}

	@Override
	public void forEachTuple(IIterationProcedure<ITuple> procedure, boolean ordered, int from, int to) {
		// The bounds are relative to this view. The upper one is clamped to this.to, so from=10,
		// to=20 and a call with (2,50) iterates origin positions 12 to 20. Ordering is always
		// requested from the origin.
		origin.forEachTuple(procedure, true, this.from + from, Math.min(this.to, this.from + to));
	}

	@Override
	public void forEachMember(int hierarchyIdx, IIterationProcedure<IMdxMember> procedure, boolean ordered, int from,
			int to) {
		origin.forEachMember(hierarchyIdx, procedure, true, this.from + from, Math.min(this.to, this.from + to));
	}

	@Override
	public IRandomAccessSet subSet(int fromIndex, int toIndex) {
		checkIndices(fromIndex, toIndex);
		if (fromIndex == toIndex)
			return Sets.emptySet(this);

		// Nested views are flattened onto the same origin by adding the offsets, rather than
		// wrapping this view.
		return new SubSet(origin, from + fromIndex, from + toIndex);
	}
}
