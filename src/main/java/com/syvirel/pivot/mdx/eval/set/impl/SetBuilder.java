package com.syvirel.pivot.mdx.eval.set.impl;

import com.selsaren.column.impl.ColumnPositiveInteger;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.Dictionary;
import com.selsaren.index.IIndexVersion;
import com.selsaren.index.IMultiVersionIndex;
import com.selsaren.index.IWritableIndex;
import com.selsaren.index.impl.MultiVersionLazyDeleteLinkedIndex;
import com.selsaren.multiversion.impl.Epoch;
import com.syvirel.pivot.mdx.eval.IFilter;
import com.syvirel.pivot.mdx.eval.IIterationProcedure;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.set.IIndexedSet;
import com.syvirel.pivot.mdx.eval.set.IRandomAccessSet;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.meta.IHasDimensionality;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Builder class for sets.
 */
public class SetBuilder implements IIterationProcedure<ITuple> {

	protected final IHasDimensionality spec;
	/**
	 * Cloning is on by default because allowCursorRecycling returns true, so sources may hand over
	 * the same tuple instance, refilled, each time.
	 */
	protected boolean cloneInput = true;
	protected boolean indexed = false;
	protected boolean distinct = false;
	protected boolean preserveOrder = false;
	protected IFilter filter;
	/**
	 * beginFilter runs lazily on the first add. initializedFilter lets finish call endFilter only
	 * when beginFilter ran, so with no add neither is called.
	 */
	protected boolean mustInitFilter = false;
	protected boolean initializedFilter = false;
	/*
	 * The accumulator is created lazily, on the first call to getAccumulator().
	 */
	protected Accumulator acc = null;

	SetBuilder(IHasDimensionality spec) {
		this.spec = spec;
	}

	/**
	 * Preserve the order of the tuples when iterating a set in
	 * {@link #addAll(ISet)}.
	 * 
	 * @see #addAll(ISet)
	 */
	public SetBuilder preserveOrder() {
		this.preserveOrder = true;
		return this;
	}

	/**
	 * Do not clone the input tuples.
	 * <p><b>Warning:</b> <i>setting this option must be done carefully as it
	 * may introduce bugs if input tuples are changed after being passed to
	 * {@link #add(ITuple)} or invalidated in any way. For example, this option
	 * must not be set with tuples coming from cursor-recycling sets or
	 * variable-length ones, as the data source is modified during iteration!</i>
	 * 
	 */
	public SetBuilder dontClone() {
		this.cloneInput = false;
		return this;
	}

	/**
	 * Make the output set be an indexed set of all tuples.
	 * Must not be used with {@link #distinct}.
	 * 
	 * @see #distinct
	 */
	public SetBuilder indexed() {
		this.indexed = true;
		return this;
	}

	/**
	 * Make the output set be the distinct set of all tuples added.
	 * Implies, and must not be used with {@link #indexed}.
	 * 
	 * @see #indexed
	 */
	public SetBuilder distinct() {
		this.distinct = true;
		return this;
	}

	/**
	 * Use a filter.
	 * 
	 * @param filter The filter to use, if any.
	 * @return This object, for method chaining.
	 */
	public SetBuilder filter(IFilter filter) {
		this.filter = filter;
		this.mustInitFilter = filter != null;
		return this;
	}
	
	public void addAll(ISet set) {
		set.forEachTuple(this, preserveOrder);
	}

	/**
	 * Recycled tuples are accepted because add clones them unless dontClone was set.
	 */
	@Override
	public boolean allowCursorRecycling() {
		return true;
	}

	@Override
	public boolean execute(ITuple element) {
		add(element);
		return true;
	}

	/**
	 * Add a tuple to this builder.
	 * <p>
	 * If {@link #dontClone()} was called, subsequent changes to
	 * <code>tuple</code> will be reflected in the output set.
	 * 
	 * @param tuple the tuple to add
	 */
	public void add(ITuple tuple) {

		// Initialize the filter
		if (mustInitFilter) {
			filter.beginFilter();
			mustInitFilter = false;
			initializedFilter = true;
		}

		// Call the filter
		if (filter == null || filter.check(tuple)) {

			// Clone the tuple if required
			getAccumulator().add(cloneInput ? (ITuple) tuple.clone() : tuple);
		}
	}

	/**
	 * Add several tuples to the builder.
	 * 
	 * @see #add(ITuple)
	 * @param tuples The tuples to add
	 */
	public void addAll(ITuple... tuples) {
		if (tuples != null) {
			for (int i = 0; i < tuples.length; ++i) {
				add(tuples[i]);
			}
		}
	}

	/**
	 * Add several tuples to the builder.
	 * 
	 * @see #add(ITuple)
	 * @param tuples A collection of tuples
	 */
	public void addAll(Collection<? extends ITuple> tuples) {
		if (tuples != null) {
			for (final ITuple tuple : tuples) {
				add(tuple);
			}
		}
	}

	/**
	 * Creates and returns a set from the tuples of this builder.
	 * Any subsequent <code>add</code> call will result in undefined behavior.
	 * 
	 * @return A {@link IRandomAccessSet} containing the tuples that were added
	 */
	public IRandomAccessSet finish() {
		// The flag is reset so that a later finish does not call endFilter a second time.
		if (initializedFilter) {
			filter.endFilter();
			initializedFilter = false;
		}
		return getAccumulator().createSet(spec);
	}

	/**
	 * The accumulator kind is fixed on the first call. distinct takes precedence over indexed, and
	 * flags set after the first add have no effect.
	 */
	public Accumulator getAccumulator() {
		if (acc == null) {
			if (distinct) {
				acc = new DictionaryAccumulator();
			} else if (indexed) {
				acc = new IndexingAccumulator();
			} else {
				acc = new ArrayListAccumulator();
			}
		}

		return acc;
	}

	protected static abstract class Accumulator {

		protected boolean isRange = false;

		/**
		 * The result is a range set as soon as any one added tuple is a range.
		 */
		protected void add(ITuple t) {
			isRange |= t.isRange();
		}

		protected abstract IRandomAccessSet createSet(IHasDimensionality spec);
	}

	protected static class DictionaryAccumulator extends Accumulator {

		protected IWritableDictionary<ITuple> tuples = new Dictionary<ITuple>();

		protected void add(ITuple t) {
			super.add(t);
			tuples.map(t);
		}

		@Override
		protected IIndexedSet createSet(IHasDimensionality spec) {
			return Sets.safeFromDictionary(tuples, isRange, spec);
		}
	}

	protected static class ArrayListAccumulator extends Accumulator {

		protected ArrayList<ITuple> tuples = new ArrayList<ITuple>();

		protected void add(ITuple t) {
			super.add(t);
			tuples.add(t);
		}

		@Override
		protected IRandomAccessSet createSet(IHasDimensionality spec) {
			// An empty builder yields an empty set with the spec's dimensionality.
			return ((tuples.size() == 0) ? Sets.emptySet(spec) : new RandomAccessListSet(tuples, isRange));
		}
	}

	protected static class IndexingAccumulator extends Accumulator {

		protected IWritableDictionary<ITuple> tuples = new Dictionary<ITuple>();
		protected IMultiVersionIndex sindex = null;
		protected IWritableIndex windex = null;
		protected ColumnPositiveInteger column = null;
		/**
		 * Counts every add, duplicates included. It is the insertion position written into the
		 * column.
		 */
		protected int count = 0;

		@Override
		protected void add(ITuple t) {
			super.add(t);

			final int s = tuples.size();
			final int pos = tuples.map(t);

			// The backfill maps each earlier insertion i to dictionary position i. This holds only
			// if each of those adds got a position equal to its insertion order.
			if (pos >= s && sindex == null) {
				sindex = new MultiVersionLazyDeleteLinkedIndex(128, true);
				windex = sindex.getOrCreateTransaction();
				column = new ColumnPositiveInteger(128, true);
				column.ensureCapacity(count);

				for (int i = 0; i < count; ++i) {
					windex.index(i, i);
					column.write(i, i);
				}
			}

			// The column maps insertion position to dictionary position. The index maps dictionary
			// position to insertion positions.
			if (windex != null) {
				column.ensureCapacity(count + 1);
				windex.index(pos, count);
				column.write(count, pos);
			}

			++count;
		}

		@Override
		protected IIndexedSet createSet(IHasDimensionality spec) {
			if (tuples.size() == 0) {
				return Sets.emptySet(spec);
			}

			if (sindex == null) {
				return Sets.fromDictionary(tuples, isRange);
			}

			// The index is committed once, when the set is built.
			final IIndexVersion index = sindex.commit(new Epoch(1L));
			return new IndexedSet(tuples, index, column, count);
		}
	}
}
