package com.syvirel.pivot.mdx.eval.set.impl;

import com.selsaren.util.impl.InterruptionUtil;
import com.syvirel.pivot.mdx.eval.IIterationProcedure;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.set.IRandomAccessSet;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxMember;

/**
 * Random access set reading an underlying set through a positions order.
 */
public class RandomShuffledSet extends ARandomAccessSet {
	
	/** The new positions order */
	protected final int[] order;
	
	/** The origin (shuffled) set */
	protected final IRandomAccessSet underlying;
	
	/** Constructor from the underlying set and the new positions order */
	public RandomShuffledSet(IRandomAccessSet underlying, int[] order) {
		// order maps a shuffled index to a position in the underlying set. Its length, not the
		// underlying size, is this set's size.
		super(underlying.isRange());
		this.underlying = underlying;
		this.order = order;
	}
	
	// ISet.IHasDimensionality

	@Override
	public int getHierarchyCount() {
		return underlying.getHierarchyCount();
	}


	@Override
	public IMdxHierarchy getHierarchy(int index) {
		return underlying.getHierarchy(index);
	}

	// ISizeable

	@Override
	public int size() {
		return order.length;
	}

	// ISet.IRandomAccess
	
	@Override
	public ITuple getTuple(int index) {
		return underlying.getTuple(order[index]);
	}

	@Override
	public IMdxMember getMember(int index, int hierarchyIdx) {
		return underlying.getMember(order[index], hierarchyIdx);
	}

	@Override
	public void forEachTuple(IIterationProcedure<ITuple> procedure, boolean ordered, int from, int to) {
		// from and to are shuffled indices.
		if(ordered) {
			// from and to parameters should respect the new order, and refers to the newly shuffled index
			int ci = -1;
			for(int i = from; i < to; i++) {
				ci++;
				// Checks on tuples 0, 128, 256, and so on of the range.
				if((ci & 0x7f) == 0) {
					// Checks that the evaluation is not interrupted
					InterruptionUtil.checkInterruption();
				}
				// Stops early as soon as the procedure returns false.
				if(!procedure.execute(underlying.getTuple(order[i])))
					return;
			}
		} else {
			forEachTuple(procedure, true, from, to);
		}
	}

	@Override
	public void forEachMember(int hierarchyIdx, IIterationProcedure<IMdxMember> procedure, boolean ordered, int from,
			int to) {
		if(ordered) {
			// from and to parameters should respect the new order, and refers to the newly shuffled index
			int ci = -1;
			for(int i = from; i < to; i++) {
				ci++;
				if((ci & 0x7f) == 0) {
					// Checks that the evaluation is not interrupted
					InterruptionUtil.checkInterruption();
				}
				if(!procedure.execute(underlying.getMember(order[i], hierarchyIdx)))
					return;
			}
		} else {
			forEachMember(hierarchyIdx, procedure, true, from, to);
		}
	}
}
