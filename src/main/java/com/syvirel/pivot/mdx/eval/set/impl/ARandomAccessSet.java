package com.syvirel.pivot.mdx.eval.set.impl;

import com.selsaren.util.impl.InterruptionUtil;
import com.syvirel.pivot.mdx.eval.IIterationProcedure;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.set.IRandomAccessSet;
import com.syvirel.pivot.mdx.meta.IMdxMember;

/**
 * A utility base class for random access sets. Basic implementation of methods
 * {@link #forEachTuple(IIterationProcedure, boolean, int, int)} and
 * {@link #forEachMember(int, IIterationProcedure, boolean, int, int)}.
 * 
 * 
 */
public abstract class ARandomAccessSet extends ASet implements IRandomAccessSet {

	/**
	 * A random access set is a set which allows to randomly access to its
	 * tuples and members.
	 * 
	 * @param isRange true if the set contains at least one dimensionality which is range, false otherwise
	 */
	public ARandomAccessSet(boolean isRange) {
		super(isRange);
	}

	/**
	 * Goes through getTuple, so each member read builds or fetches a whole tuple.
	 */
	public IMdxMember getMember(int index, int hierarchyIdx) {
		return getTuple(index).getMember(hierarchyIdx);
	}

	/**
	 * Default implementation iterates on each tuple of the set and call the
	 * given procedure.
	 * 
	 * @see IRandomAccessSet#forEachTuple(IIterationProcedure, boolean)
	 */
	public void forEachTuple(IIterationProcedure<ITuple> procedure, boolean ordered) {
		forEachTuple(procedure, ordered, 0, size());
	}

	/**
	 * Default implementation iterates on each member of the set and call the
	 * given procedure.
	 * 
	 * @see IRandomAccessSet#forEachMember(int, IIterationProcedure, boolean)
	 */
	public void forEachMember(int hierarchyIdx, IIterationProcedure<IMdxMember> procedure, boolean ordered) {
		forEachMember(hierarchyIdx, procedure, ordered, 0, size());
	}

	/**
	 * Default implementation iterates between a given index interval on each
	 * member of the set and calls the given procedure.
	 * 
	 * @see IRandomAccessSet#forEachMember(int, IIterationProcedure, boolean, int, int)
	 */
	public void forEachMember(int hierarchyIdx, IIterationProcedure<IMdxMember> procedure, boolean ordered, int from, int to) {
		// Starting at -1 makes the first pre-increment yield 0, so interruption is checked on the
		// first element and then every 128 elements (mask 0x7f).
		int ci=-1;
		for (int i = from; i < to; i++) {
			if ((++ci & 0x7f) == 0)
				InterruptionUtil.checkInterruption();
			// A false return from the procedure ends the iteration early.
			if (!procedure.execute(getMember(i, hierarchyIdx))) {
				break;
			}
		}
	}

	/**
	 * Default implementation iterates between a given index interval on each
	 * tuple of the set and calls the given procedure.
	 * 
	 * @see IRandomAccessSet#forEachTuple(IIterationProcedure, boolean, int, int)
	 */
	public void forEachTuple(IIterationProcedure<ITuple> procedure, boolean ordered, int from, int to) {
		int ci=-1;
		for (int i = from; i < to; i++) {
			if ((++ci & 0x7f)==0)
				InterruptionUtil.checkInterruption();
			if (!procedure.execute(getTuple(i))) {
				break;
			}
		}
	}

	/**
	 * Default implementation returns a new set viewing this set (instead of
	 * copying it)
	 * 
	 * @see IRandomAccessSet#subSet(int, int)
	 */
	@Override
	public IRandomAccessSet subSet(int fromIndex, int toIndex) throws IndexOutOfBoundsException, IllegalArgumentException {
		// The checks run before the empty case, so on an empty set, or with fromIndex equal to
		// size, even fromIndex == toIndex throws.
		checkIndices(fromIndex, toIndex);
		if (fromIndex == toIndex) {
			return Sets.emptySet(this);
		}
		return new SubSet(this, fromIndex, toIndex);
	}

	/**
	 * Accepts only fromIndex <= toIndex, fromIndex < size and toIndex <= size. For size 5, (4,5)
	 * and (2,2) pass, while (5,5) and (3,6) throw.
	 */
	protected void checkIndices(int fromIndex, int toIndex) throws IndexOutOfBoundsException, IllegalArgumentException {
		int size = size();
		if (fromIndex > toIndex) {
			throw new IllegalArgumentException("fromIndex > toIndex");
		}
		if (fromIndex >= size) {
			throw new IndexOutOfBoundsException("fromIndex >= size");
		}
		if (toIndex > size) {
			throw new IndexOutOfBoundsException("toIndex > size");
		}
	}

}
