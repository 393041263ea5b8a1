/*
 * Chains several sets into one, visiting them in array order and keeping any duplicate tuples. The
 * hierarchy count and hierarchies come from the first set, so at least one set is needed and the
 * others are taken to share its shape. The range flag is set when any member set is a range.
 */
package com.syvirel.pivot.mdx.eval.set.impl;

import com.syvirel.pivot.mdx.eval.IIterationProcedure;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxMember;

import java.util.Collection;

public class UnionSet extends ASet {

	protected final ISet[] sets;

	UnionSet(Collection<ISet> sets) {
		this(UnionSetData.fromColl(sets));
	}

	UnionSet(ISet[] sets) {
		this(UnionSetData.fromArray(sets));
	}

	UnionSet(final UnionSetData setData) {
		super(setData.getRange());
		sets = setData.getSets();
	}

	@Override
	public int getHierarchyCount() {
		return sets[0].getHierarchyCount();
	}

	@Override
	public IMdxHierarchy getHierarchy(int hierarchyIdx) {
		return sets[0].getHierarchy(hierarchyIdx);
	}

	@Override
	public void forEachTuple(IIterationProcedure<ITuple> procedure, boolean ordered) {
		// The wrapper records whether the caller's procedure asked to stop. Iteration then ends
		// there instead of starting the next set.
		final WrappedProcedure<ITuple> w = new WrappedProcedure<ITuple>(procedure);

		for (int i = 0; i < sets.length; ++i) {
			sets[i].forEachTuple(w, ordered);

			if (w.isInterrupted()) {
				return;
			}
		}
	}

	@Override
	public void forEachMember(int hierarchyIdx, IIterationProcedure<IMdxMember> procedure, boolean ordered) {
		final WrappedProcedure<IMdxMember> w = new WrappedProcedure<IMdxMember>(procedure);

		for (int i = 0; i < sets.length; ++i) {
			sets[i].forEachMember(hierarchyIdx, w, ordered);

			if (w.isInterrupted()) {
				return;
			}
		}
	}

	/**
	 * Forwards the recycling preference of the wrapped procedure, so each member set sees the same
	 * choice as the caller.
	 */
	protected static class WrappedProcedure<T> implements IIterationProcedure<T> {

		protected final IIterationProcedure<T> wrapped;
		protected boolean interrupted = false;

		public WrappedProcedure(IIterationProcedure<T> wrapped) {
			this.wrapped = wrapped;
		}

		@Override
		public boolean allowCursorRecycling() {
			return wrapped.allowCursorRecycling();
		}

		public boolean isInterrupted() {
			return interrupted;
		}

		@Override
		public boolean execute(T element) {
			// Once set, the interrupted flag stays set and every later call reports a stop.
			interrupted |= !wrapped.execute(element);
			return !interrupted;
		}
	}

	protected static class UnionSetData {

		protected final ISet[] sets;
		protected final boolean range;

		public UnionSetData(ISet[] sets, boolean range) {
			this.sets = sets;
			this.range = range;
		}

		public ISet[] getSets() {
			return sets;
		}

		public boolean getRange() {
			return range;
		}

		/**
		 * The given array is kept as is, and its range flag is the OR over all sets.
		 */
		protected static UnionSetData fromArray(ISet[] sets) {
			boolean isRange = false;

			for (int i = 0; i < sets.length; ++i) {
				isRange |= sets[i].isRange();
			}

			return new UnionSetData(sets, isRange);
		}

		/**
		 * Copies the collection into a new array in its iteration order while computing the same
		 * OR of range flags.
		 */
		protected static UnionSetData fromColl(Collection<ISet> sets) {
			boolean isRange = false;
			final ISet[] setsA = new ISet[sets.size()];

			int i = 0;
			for (final ISet set : sets) {
				setsA[i++] = set;
				isRange |= set.isRange();
			}

			return new UnionSetData(setsA, isRange);
		}
	}
}
