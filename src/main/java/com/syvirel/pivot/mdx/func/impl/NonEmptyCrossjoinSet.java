/*
 * Represents the non-empty crossjoin of a left and a right set, built lazily from the tuples of a
 * foundation set. resolve() picks a storage strategy from the ordered and distinct flags and
 * builds it once. build() walks every foundation tuple and finds where it falls in each underlying
 * set. It records the matching indexes as an int[] point, and nested crossjoins are flattened so
 * each point has one slot per leaf set. Iteration replays the stored points, and shallowRead turns
 * each point into one reused MutableJoinTuple. Hierarchy count and hierarchies come straight from
 * the foundation.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.selsaren.bitmap.impl.Bitmap;
import com.selsaren.concurrent.cancellable.impl.CancellableRecursiveBoundedAction;
import com.selsaren.concurrent.impl.BoundedAction;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.IntegerArrayDictionary;
import com.syvirel.pivot.mdx.eval.IIterationProcedure;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.AllowRecyclingProcedure;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.eval.impl.MutableJoinTuple;
import com.syvirel.pivot.mdx.eval.impl.MutableMaskTuple;
import com.syvirel.pivot.mdx.eval.set.IIndexedSet;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.ASet;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxMember;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * Non empty crossjoin of a left and a right set, computed once on first use from the
 * tuples of a foundation set.
 * 
 */
public class NonEmptyCrossjoinSet extends ASet {


	protected final ISet foundation, left, right;
	protected final boolean ordered, distinct, lightCJ;

	/**
	 * Null until the first iteration; after that the built data is reused by every later
	 * forEachTuple or forEachMember call.
	 */
	protected NonEmptyCrossjoinData resolved = null;

	public NonEmptyCrossjoinSet(ISet foundation, ISet left, ISet right, boolean ordered, boolean distinct, boolean lightCJ) {
		// The crossjoin counts as a range as soon as either side is one.
		super(left.isRange() || right.isRange());
		assert foundation.getHierarchyCount() != 0 : "Empty dimensionality";
		this.foundation = foundation;
		this.left = left;
		this.right = right;
		this.ordered = ordered;
		this.lightCJ = lightCJ;
		this.distinct = distinct;
	}

	/**
	 * Storage strategy: ordered and distinct use a TreeSet with IntArrayComparator (sorted, equal
	 * points kept once). Ordered only uses a list sorted after building. Distinct only uses an
	 * integer-array dictionary. Neither uses a plain ArrayList holding points in foundation order,
	 * duplicates included.
	 */
	protected NonEmptyCrossjoinData resolve() {
		if (resolved == null) {
			if (ordered) {
				if (distinct) {
					resolved = new CollectionCrossjoinData<TreeSet<int[]>>(this, new TreeSet<int[]>(new IntArrayComparator()));
				}
				else{
					resolved = new SortedListCrossjoinData(this);
				}
			}
			else {
				if(distinct){
					resolved = new DictionaryCrossjoinData(this); 
				}
				else{
					resolved = new CollectionCrossjoinData<ArrayList<int[]>>(this, new ArrayList<int[]>());
				}
			}
			resolved.build();
		}
		return resolved;
	}

	@Override
	public void forEachTuple(IIterationProcedure<ITuple> procedure, boolean ordered) {
		NonEmptyCrossjoinData data = resolve();
		final SimpleIntArrayIterator it = data.iterator();
		while (it.hasNext()) {
			int[] point = it.next();
			ITuple r = data.shallowRead(point);
			// shallowRead returns the same mutable join tuple on every call, so a procedure that
			// may keep tuples receives a clone.
			ITuple e = procedure.allowCursorRecycling() ? r : (ITuple) r.clone();
			if (!procedure.execute(e)) {
				return;
			}
		}
	}

	@Override
	public void forEachMember(int hierIndex, IIterationProcedure<IMdxMember> procedure, boolean ordered) {
		NonEmptyCrossjoinData data = resolve();
		final SimpleIntArrayIterator it = data.iterator();
		while (it.hasNext()) {
			int[] point = it.next();
			IMdxMember r = data.shallowRead(point).getMember(hierIndex);
			if (!procedure.execute(r)) {
				return;
			}
		}
	}

	@Override
	public int getHierarchyCount() {
		return foundation.getHierarchyCount();
	}

	@Override
	public IMdxHierarchy getHierarchy(int index) {
		return foundation.getHierarchy(index);
	}

	/**
	 * Holds one index, one optional direct-parent index and one mask per flattened underlying set,
	 * plus the join tuple that shallowRead fills.
	 */
	protected static abstract class NonEmptyCrossjoinData {

		protected final NonEmptyCrossjoinSet forSet;
		protected final IIndexedSet[] iUnderlying;
		protected final IIndexedSet[] iUnderlyingParent;
		protected final MutableMaskTuple[] masks;

		/**
		 * Last point given to shallowRead, used to skip components whose index has not changed.
		 */
		protected int[] currPoint = null;

		protected final MutableJoinTuple join;

		public NonEmptyCrossjoinData(final NonEmptyCrossjoinSet forSet) {
			// Flattening means (A x B) x C yields [A, B, C], so every point has three slots rather
			// than nesting two-slot points.
			final List<ISet> underlyings = linearize(forSet, new ArrayList<ISet>());
			final NonEmptyCrossjoinSet fS = this.forSet = forSet;
			iUnderlying = new IIndexedSet[underlyings.size()];
			iUnderlyingParent = new IIndexedSet[underlyings.size()];
			masks = new MutableMaskTuple[underlyings.size()];

			// Indexes each underlying set in parallel, one set per task
			BoundedAction indexAction = new BoundedAction() {

				@Override
				public int getSize() {
					return underlyings.size();
				}

				@Override
				public int getThreshold() {
					// A threshold of 1 makes each task cover a single set, which is why execute
					// uses only from.
					return 1;
				}

				@Override
				public void execute(int from, int to) throws Exception {
					int index = from;
					ISet underlying = underlyings.get(index);
					// With distinct set, the underlying set is indexed with duplicates removed;
					// either way the ordered flag is passed on.
					iUnderlying[index] = fS.distinct ? Sets.distinct(underlying, fS.ordered) : Sets.index(underlying, fS.ordered);
					// The direct-parent index is needed only for the light crossjoin rule in
					// build; otherwise the slot stays null.
					iUnderlyingParent[index] = fS.lightCJ ? Sets.distinctDirectParents(underlying) : null;
					masks[index] = new MutableMaskTuple(fS.foundation, iUnderlying[index]);
				}

			};

			// The join tuple is created after indexing because it is built from the filled
			// iUnderlying array.
			CancellableRecursiveBoundedAction.execute(indexAction);

			join = new MutableJoinTuple(iUnderlying);

		}

		/**
		 * Depth-first and left before right, so slot order in a point follows the sets' order as
		 * written in the nested crossjoins.
		 */
		protected static List<ISet> linearize(NonEmptyCrossjoinSet cjSet, List<ISet> linearized) {
			if (cjSet.left instanceof NonEmptyCrossjoinSet) {
				linearize((NonEmptyCrossjoinSet) cjSet.left, linearized);
			} else {
				linearized.add(cjSet.left);
			}
			if (cjSet.right instanceof NonEmptyCrossjoinSet) {
				linearize((NonEmptyCrossjoinSet) cjSet.right, linearized);
			} else {
				linearized.add(cjSet.right);
			}
			return linearized;
		}

		/**
		 * For each foundation tuple, each underlying set is probed in turn through its mask. A
		 * tuple missing from any set adds nothing, and only the first match index fills each slot.
		 * When the last set is reached, the completed point is added. With lightCJ, a bitmap marks
		 * points whose component in an earlier set was found in that set's direct-parent index.
		 * Those points are dropped at later sets unless the mask's first member is an All member
		 * or a measure.
		 */
		public void build() {
			forSet.foundation.forEachTuple(new AllowRecyclingProcedure<ITuple>() {

				@Override
				public boolean execute(ITuple element) {
					// A fresh array per foundation tuple is required because add stores the array
					// itself, not a copy.
					List<int[]> buffer = new ArrayList<int[]>();
					buffer.add(new int[iUnderlying.length]);
					final boolean lightCJ = forSet.lightCJ;
					final Bitmap bitmap = lightCJ ? new Bitmap() : null;
					for (int setIdx = 0, numUnderlyings = iUnderlying.length; setIdx < numUnderlyings; setIdx++) {
						boolean last = setIdx == numUnderlyings - 1, notFirst = setIdx > 0;
						IIndexedSet underlying = iUnderlying[setIdx];
						MutableMaskTuple mask = masks[setIdx];

						mask.setCurrentTuple(element);
						int[] found = underlying.find(mask);
						if (found.length == 0) {
							// Returning true skips this foundation tuple but keeps the iteration
							// over the foundation going.
							return true;
						}
						boolean isFirstAll = lightCJ && Members.isAll(mask.getMember(0)), isFirstMeas = lightCJ && Members.isMeasure(mask.getMember(0)), isParent = lightCJ
								&& !last && iUnderlyingParent[setIdx].contains(mask);

						for (int j = buffer.size() - 1; j >= 0; j--) {
							int[] curr = buffer.get(j);
							if (curr == null) {
								continue;
							}
							// Light crossjoin rule: a point marked at an earlier set is discarded
							// here rather than completed.
							if (notFirst && bitmap != null && bitmap.get(j) && !isFirstAll && !isFirstMeas) {
								buffer.set(j, null);
							}
							else if (found.length > 0) {
								int[] point = curr;
								point[setIdx] = found[0];
								if (last) {
									add(point);
								} else if (bitmap != null && isParent) {
									bitmap.set(j);
								}
							}
						}

					}
					buffer.clear();
					return true;
				}
			}, forSet.ordered);
		}

		public ITuple shallowRead(int[] point) {
			final IIndexedSet[] iUnderlying = this.iUnderlying;
			final int[] currPoint = this.currPoint;
			final MutableJoinTuple joinTuple = join;
			for (int i = 0, len = point.length; i < len; i++) {
				// E.g. reading [4, 7] right after [4, 2] refreshes only slot 1; a first read
				// refreshes every slot.
				if (currPoint == null || point[i] != currPoint[i]) {
					joinTuple.setTuple(i, iUnderlying[i].getTuple(point[i]));
				}
			}
			this.currPoint = point;
			return joinTuple;
		}

		public abstract SimpleIntArrayIterator iterator();

		protected abstract void add(int[] point);

		protected abstract int size();

	}

	protected static class DictionaryCrossjoinData extends NonEmptyCrossjoinData {

		@SuppressWarnings({ "rawtypes", "unchecked" })
		protected final IWritableDictionary<int[]> dic = (IWritableDictionary) new IntegerArrayDictionary();


		public DictionaryCrossjoinData(NonEmptyCrossjoinSet forSet) {
			super(forSet);
			// Only valid for distinct and unordered sets; resolve() never uses it in other modes.
			if(! (forSet.distinct && !forSet.ordered)){
				throw new IllegalArgumentException();
			}
		}

		@Override
		public SimpleIntArrayIterator iterator() {
			return new SimpleIntArrayIterator() {

				protected int pos = -1;

				@Override
				public int[] next() {
					// Points are read back by position, from 0 up to size() - 1.
					return dic.read(++pos);
				}

				@Override
				public boolean hasNext() {
					return pos + 1 < dic.size();
				}
			};
		}

		@Override
		protected void add(int[] point) {
			dic.map(point);
		}

		@Override
		protected int size() {
			return dic.size();
		}
	}

	protected static class CollectionCrossjoinData<T extends Collection<int[]>> extends NonEmptyCrossjoinData {

		protected final T backingCollection;

		public CollectionCrossjoinData(NonEmptyCrossjoinSet forSet, T backingCollection) {
			super(forSet);
			this.backingCollection = backingCollection;
		}

		@Override
		public SimpleIntArrayIterator iterator() {
			return new SimpleIntArrayIterator() {

				protected final Iterator<int[]> underlying = backingCollection.iterator();

				@Override
				public int[] next() {
					return underlying.next();
				}

				@Override
				public boolean hasNext() {
					return underlying.hasNext();
				}

			};
		}

		@Override
		protected void add(int[] point) {
			backingCollection.add(point);
		}

		@Override
		protected int size() {
			return backingCollection.size();
		}
	}

	protected static class SortedListCrossjoinData extends CollectionCrossjoinData<ArrayList<int[]>> {

		public SortedListCrossjoinData(NonEmptyCrossjoinSet forSet) {
			super(forSet, new ArrayList<int[]>());
		}

		@Override
		public void build() {
			super.build();
			// Sorting happens once, after every point has been added.
			Collections.sort(backingCollection, new IntArrayComparator());
		}

	}

	protected static class IntArrayComparator implements Comparator<int[]> {

		@Override
		public int compare(int[] o1, int[] o2) {
			// Shorter arrays sort first, then arrays are compared element by element: [1, 5] < [2,
			// 0] and [3, 4] < [3, 9].
			if (o1.length > o2.length) {
				return 1;
			} else if (o1.length < o2.length) {
				return -1;
			} else {
				for (int i = 0; i < o1.length; i++) {
					int i1 = o1[i];
					int i2 = o2[i];
					if (i1 != i2) {
						return i1 > i2 ? 1 : -1;
					}
				}
				return 0;
			}
		}

	}

	/**
	 * Minimal iterator with only hasNext and next; the storage strategies in this file supply it.
	 */
	protected static interface SimpleIntArrayIterator {

		boolean hasNext();

		int[] next();

	}

}
