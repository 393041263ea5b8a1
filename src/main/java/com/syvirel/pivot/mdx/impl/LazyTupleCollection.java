package com.syvirel.pivot.mdx.impl;

import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.set.IRandomAccessSet;
import com.syvirel.pivot.mdx.meta.IHasDimensionality;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxMember;

/**
 * Collection of tuples.
 * 
 * Note: Since the collection is represented by recipe to construct the members
 * it must contains no null members.
 * 
 */
public abstract class LazyTupleCollection implements IHasDimensionality {

	/**
	 * The number of tuples in the collection.
	 * 
	 * @return the number of tuples
	 */
	public abstract long size();

	/**
	 * Cursor for the {@link LazyTupleCollection}.
	 * 
	 * 
	 */
	public abstract static class Cursor {

		/** Move the cursor to the next position */
		public abstract void next();

		/** Return the member at the given cursor position. */
		public abstract IMdxMember getMember(int index);
	}

	/** Return a new cursor at the given position */
	public abstract Cursor getCursor(long from);

	/**
	 * Cross-join version of the {@link LazyTupleCollection}.
	 * 
	 * 
	 */
	public static class CrossJoinLazyTupleCollection extends LazyTupleCollection {

		/** The members for each hierarchy */
		protected final IMdxMember[][] parts;

		/** The total size (number of tuples) of the set */
		protected final long size;

		protected final IHasDimensionality dimensionality;
		
		/** Constructor */
		public CrossJoinLazyTupleCollection(IHasDimensionality dimensionality, IMdxMember[][] parts) {
			this.parts = parts;
			this.dimensionality = dimensionality;

			// Tuple count is the product of the part lengths, e.g. parts of 3, 4 and 2 members
			// give 24; any empty part gives 0 and no parts give 1.
			long ts = 1;
			for (int i = 0; i < parts.length; i++) {
				ts *= parts[i].length;
			}
			this.size = ts;
		}

		@Override
		public IMdxHierarchy getHierarchy(int index) {
			return dimensionality.getHierarchy(index);
		}

		@Override
		public int getHierarchyCount() {
			return dimensionality.getHierarchyCount();
		}

		@Override
		public long size() {
			return size;
		}

		@Override
		public Cursor getCursor(long from) {
			return new CJCursor(from);
		}

		/**
		 * Cursor on the {@link CrossJoinLazyTupleCollection}.
		 */
		protected class CJCursor extends Cursor {

			/** The cursor position on each dimension. */
			public final int[] pos;

			/** Create a new cursor at the given location. */
			public CJCursor(long from) {
				pos = new int[parts.length];
				if (size != 0) {
					// Splits from into one index per part, the last part varying fastest. With
					// part lengths 3 and 4, from = 7 gives pos[1] = 7 % 4 = 3 and pos[0] = (7 %
					// 12) / 4 = 1.
					long modulo = 1;
					for (int i = pos.length - 1; i >= 0; --i) {
						long prevModulo = modulo;
						modulo *= parts[i].length;
						pos[i] = (int) ((from % modulo) / prevModulo);
					}
				}
				// The cursor starts one step before from, so next() must be called before the
				// first getMember.
				pos[parts.length - 1] -= 1;
			}

			@Override
			public void next() {
				// Odometer increment: the last index is advanced and carries into earlier ones
				// when it wraps. Stepping past the last tuple throws.
				for (int i = pos.length - 1; i >= 0; --i) {
					if (++pos[i] < parts[i].length) {
						return;
					}
					pos[i] = 0;
				}
				throw new IllegalStateException();
			}

			@Override
			public IMdxMember getMember(int index) {
				return parts[index][pos[index]];
			}

		}
	}

	/**
	 * Random-Access set version of the {@link LazyTupleCollection}.
	 * 
	 * 
	 */
	public static class RandomAccessSetLazyTupleCollection extends LazyTupleCollection {

		/** The set on which this collection is adapted. */
		protected final IRandomAccessSet ras;

		/**
		 * An array of array indexes that maps measure of the RAS to hierarchy
		 * of the tuple collection.
		 */
		protected final int[] indices;

		/** Constructor */
		public RandomAccessSetLazyTupleCollection(IRandomAccessSet ras, int[] indices) {
			this.ras = ras;
			this.indices = indices;
		}

		@Override
		public int getHierarchyCount() {
			return indices.length;
		}

		@Override
		public IMdxHierarchy getHierarchy(int index) {
			return ras.getHierarchy(indices[index]);
		}

		@Override
		public long size() {
			return ras.size();
		}

		@Override
		public Cursor getCursor(long from) {
			return new RASCursor(from);
		}

		/**
		 * Cursor implementation on a {@link IRandomAccessSet} basis.
		 * 
		 * 
		 */
		protected class RASCursor extends Cursor {

			/** The current tuple. */
			protected ITuple curr;

			/** The cursor position */
			protected int currIdx;

			/** Constructor */
			public RASCursor(long from) {
				// The cursor starts one step before from; curr stays null until next() has been
				// called.
				currIdx = (int) (from - 1);
			}

			@Override
			public void next() {
				curr = ras.getTuple(++currIdx);
			}

			@Override
			public IMdxMember getMember(int index) {
				// Index is a hierarchy of this collection, mapped through indices to a position in
				// the random-access set's tuples.
				return curr.getMember(indices[index]);
			}

		}

	}
}
