package com.syvirel.pivot.mdx.eval.set.impl;

import com.selsaren.trove.impl.QIntSingletonSet;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.AllowRecyclingProcedure;
import com.syvirel.pivot.mdx.eval.impl.NoRecyclingProcedure;
import com.syvirel.pivot.mdx.eval.impl.Tuples;
import com.syvirel.pivot.mdx.eval.set.IRandomAccessSet;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.meta.impl.HaveDimensionality;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.HashMap;
import java.util.Map;

/**
 * A utility base class for set.
 * Provides default implementations of {@link #toString()}, {@link #hashCode()} and {@link #equals(Object)}.
 * 
 * 
 */
public abstract class ASet implements ISet {

	/** A shared empty result when looking for a tuple in a set */
	public static final int[] EMPTY_FIND_RESULT = new int[0];

	/** True if the set contains at least one member which is aggregated by a 'sum' aggregation function */
	protected final boolean	isRange;
	
	public ASet(boolean isRange) {
		super();
		this.isRange = isRange;
	}

	public boolean isRange() {
		return isRange;
	}

	/**
	 * Default implementation iterates on each tuple and appends it to a string
	 * buffer.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder().append('{');
		// Ordered so the text follows set order. Recycling is allowed because each tuple is
		// appended at once and not kept.
		forEachTuple(new AllowRecyclingProcedure<ITuple>() {
			boolean first = true;

			@Override
			public boolean execute(ITuple element) {
				if (first) {
					first = false;
				} else {
					sb.append(",\n");
				}
				Tuples.append(element, sb);
				return true;
			}
		}, true);
		return sb.append('}').toString();
	}

	/**
	 * The hash code is computed by iterating the tuples in order, starting from 1
	 * and adding, for each tuple, <code>31 * hash + hashCode(tuple)</code>.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		// One-element arrays let the anonymous procedure update values of the enclosing method.
		final int[] hashCode = { 1 };
		forEachTuple(new AllowRecyclingProcedure<ITuple>() {
			@Override
			public boolean execute(ITuple element) {
				// Each step sets hash to hash + 31*hash + h, that is 32*hash + h. One tuple with
				// hash 5 gives 32 + 5 = 37.
				hashCode[0] += prime * hashCode[0] + element.hashCode();
				return true;
			}
		}, true);
		return hashCode[0];
	}

	/**
	 * Returns true if the given object is a set with the same dimensionality
	 * and the same tuples in the same order as this set.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof ISet) {
			final ISet other = (ISet) obj;
			// Dimensionality is compared first, so sets over different hierarchies are unequal
			// even with no tuples.
			if (!HaveDimensionality.sameDimensionality(this, other)) {
				return false;
			}
			final IRandomAccessSet indexed;
			final ISet iterated;
			if (this instanceof IRandomAccessSet) {
				indexed = (IRandomAccessSet) this;
				if (obj instanceof IRandomAccessSet) {
					IRandomAccessSet otherIndexed = (IRandomAccessSet) obj;
					final int setSize = indexed.size();
					if (setSize != otherIndexed.size()) {
						return false;
					}
					for (int i = 0; i < setSize; i++) {
						if (!Tuples.quickEquals(indexed.getTuple(i), otherIndexed.getTuple(i))) {
							return false;
						}
					}
					return true;
				} else {
					iterated = other;
				}
			} else {
				if (obj instanceof IRandomAccessSet) {
					indexed = (IRandomAccessSet) obj;
					iterated = this;
				} else {
					// Naive implementation
					final Map<ITuple, TIntSet> map = new HashMap<ITuple, TIntSet>();
					final int[] thisSize = new int[] { 0 };
					// No recycling here because tuples are kept as map keys after the procedure
					// returns.
					forEachTuple(new NoRecyclingProcedure<ITuple>() {
						@Override
						public boolean execute(ITuple element) {

							TIntSet set = map.get(element);
							if (set == null) {
								// Positions are recorded per distinct tuple so duplicates keep
								// every index. A second occurrence copies into a TIntHashSet that
								// can grow.
								map.put(element, new QIntSingletonSet(thisSize[0]));
							} else if (set.size() == 1) {
								TIntSet newSet = new TIntHashSet(4);
								newSet.addAll(set);
								newSet.add(thisSize[0]);
								map.put(element, newSet);
							} else {
								set.add(thisSize[0]);
							}
							thisSize[0]++;
							return true;
						}

					}, true);

					boolean[] isIncluded = new boolean[] { true };
					final int[] otherSize = new int[] { 0 };
					other.forEachTuple(new AllowRecyclingProcedure<ITuple>() {
						@Override
						public boolean execute(ITuple element) {
							// Once the other set reaches this set's size it is longer, so the
							// match fails.
							if (otherSize[0] < thisSize[0]) {
								final TIntSet set;
								if ((set = map.get(element)) == null) {
									isIncluded[0] = false;
								} else {
									// The tuple must occur at the same position in this set.
									// Returning false stops the iteration.
									isIncluded[0] = set.contains(otherSize[0]);
								}
							} else {
								isIncluded[0] = false;
							}
							otherSize[0]++;
							return isIncluded[0];
						}
					}, true);
					// The size check catches the case where the other set is a shorter prefix.
					return isIncluded[0] && thisSize[0] == otherSize[0];
				}
			}
			final boolean[] res = new boolean[] { true };
			final int indexedSize = indexed.size();
			// Number of tuples of the iterated set matched so far
			final int[] i = new int[] { 0 };

			iterated.forEachTuple(new AllowRecyclingProcedure<ITuple>() {
				@Override
				public boolean execute(ITuple element) {
					// This fails on a differing tuple and also when the iterated set is longer
					// than the indexed one.
					if (i[0] >= indexedSize || !element.equals(indexed.getTuple(i[0]))) {
						res[0] = false;
						return false;
					}
					i[0]++;
					return true;
				}
			}, true);
			// i == indexedSize rules out an iterated set shorter than the indexed one.
			return res[0] && i[0] == indexedSize;
		}
		return false;
	}

}
