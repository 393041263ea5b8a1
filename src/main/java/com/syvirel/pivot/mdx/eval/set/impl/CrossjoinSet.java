package com.syvirel.pivot.mdx.eval.set.impl;

import com.selsaren.util.impl.InterruptionUtil;
import com.syvirel.pivot.mdx.eval.IIterationProcedure;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.AllowRecyclingProcedure;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.eval.impl.MutableJoinTuple;
import com.syvirel.pivot.mdx.eval.set.IIndexedSet;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxMember;

/**
 * Implementation of a crossjoin between two sets
 * 
 * 
 */
public class CrossjoinSet extends ASet {

	/** Left and right sets */
	protected final ISet	left, right;

	/** Does the crossjoin use the lightCrossjoin optimization */
	protected final boolean	lightCrossjoin;

	/** The distinct direct parents of the left set, null without the lightCrossjoin optimization */
	protected final IIndexedSet parentLeft;

	/**
	 * Crossjoins are composed of two sets. <code>
	 *  crossjoin = {(a,c), (a,e), (b,c), (b,e)} </code>
	 * 
	 * @param left
	 *            left set for crossjoins
	 * @param right
	 *            right set for crossjoins
	 */
	CrossjoinSet(ISet left, ISet right, boolean lightCrossjoin) {
		super(left.isRange() || right.isRange());
		this.left = left;
		this.right = right;
		this.lightCrossjoin = lightCrossjoin;
		// Parents are computed once here, and only with lightCrossjoin.
		this.parentLeft = lightCrossjoin ? Sets.distinctDirectParents(left) : null;
	}

	public int getHierarchyCount() {
		return left.getHierarchyCount() + right.getHierarchyCount();
	}

	public IMdxHierarchy getHierarchy(int hierarchyIdx) {
		if (hierarchyIdx < left.getHierarchyCount()) {
			return left.getHierarchy(hierarchyIdx);
		} else {
			return right.getHierarchy(hierarchyIdx - left.getHierarchyCount());
		}
	}

	public void forEachTuple(IIterationProcedure<ITuple> procedure, boolean order) {
		// One mutable tuple holds the left part in slot 0 and the right part in slot 1 for every
		// pair.
		final MutableJoinTuple tuple = new MutableJoinTuple(new ISet[] { left, right });
		// Callers that may keep tuples get a clone of the shared tuple.
		final boolean clone = !procedure.allowCursorRecycling();
		final boolean[] leftParent = new boolean[]{false};
		final boolean[] rightContinue = new boolean[]{false};
		// Procedure applied to the right set in the crossjoin.
		// Embedded to access local variables (order, left, right, tuple, clone, etc).
		IIterationProcedure<ITuple> rightProcedure = new AllowRecyclingProcedure<ITuple>() {

			@Override
			public boolean execute(ITuple element) {
				if(lightCrossjoin) {
					// A left tuple that is a parent is only joined with right tuples
					// starting with an All member or a measure.
					if(leftParent[0] && !Members.isAll(element.getMember(0)) && !Members.isMeasure(element.getMember(0))) {
						return rightContinue[0] = true;
					}
				}
				tuple.setTuple(1, element);
				rightContinue[0] =  procedure.execute(clone ? tuple.clone() : tuple);
				// Interruption is checked after every pair, not every 128.
				InterruptionUtil.checkInterruption();
				return rightContinue[0];
			}

		};
		// Iterate on the left set with the embedded and re-used procedure
		left.forEachTuple(new AllowRecyclingProcedure<ITuple>() {

			@Override
			public boolean execute(ITuple elementLeft) {
				if(null != parentLeft) {
					leftParent[0] = parentLeft.contains(elementLeft);
				}
				// Update the current left tuple and iterate on the right set.
				tuple.setTuple(0, elementLeft);
				right.forEachTuple(rightProcedure, order);
				// The left loop continues only if the last right call returned true. With an empty
				// right set this stays false, so the left iteration stops after its first tuple.
				return rightContinue[0];
			}

		}, order);
	}

	@Override
	public void forEachMember(int hierarchyIdx, IIterationProcedure<IMdxMember> procedure, boolean order) {
		int idx;
		ISet set;
		// Example: with 2 left hierarchies, index 3 maps to index 1 of the right set.
		if (hierarchyIdx < left.getHierarchyCount()) {
			idx = hierarchyIdx;
			set = left;
		} else {
			idx = hierarchyIdx - left.getHierarchyCount();
			set = right;
		}
		set.forEachMember(idx, procedure, order);
	}
}
