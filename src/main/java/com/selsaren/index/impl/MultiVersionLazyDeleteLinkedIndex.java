package com.selsaren.index.impl;

import com.selsaren.index.IIndexVersion;
import com.selsaren.index.IMultiVersionIndex;
import com.selsaren.index.IWritableIndex;
import com.selsaren.multiversion.IEpoch;

import gnu.trove.list.array.TIntArrayList;

import java.util.Arrays;

/**
 * Multi-version index stored as linked lists: each indexed (key, value) is an entry appended to
 * shared arrays and linked to the previous entry of the same key. Entries are never moved, so a
 * version is the number of entries at its commit: it reads the lists while skipping the entries
 * appended after it.
 */
public class MultiVersionLazyDeleteLinkedIndex implements IMultiVersionIndex {

	/** True if several threads may use the index */
	protected final boolean concurrent;

	/** Last entry + 1 of each key, 0 for a key with no entry */
	protected int[] heads;

	/** Value of each entry */
	protected int[] values;

	/** Previous entry + 1 of the same key for each entry, 0 for the first one */
	protected int[] previous;

	/** Number of entries */
	protected int entryCount;

	/** The open transaction, or null */
	protected Transaction transaction;

	/**
	 * @param capacity the number of entries the index is first sized for
	 * @param concurrent true if several threads may use the index
	 */
	public MultiVersionLazyDeleteLinkedIndex(int capacity, boolean concurrent) {
		// At least 1, because doubling an array of length 0 would leave it empty.
		final int c = Math.max(1, capacity);
		this.concurrent = concurrent;
		this.heads = new int[c];
		this.values = new int[c];
		this.previous = new int[c];
	}

	@Override
	public IWritableIndex getOrCreateTransaction() {
		if (!concurrent) {
			return doGetOrCreateTransaction();
		}
		synchronized (this) {
			return doGetOrCreateTransaction();
		}
	}

	/**
	 * @return the open transaction, created if there is none
	 */
	protected IWritableIndex doGetOrCreateTransaction() {
		if (transaction == null) {
			transaction = new Transaction();
		}
		return transaction;
	}

	@Override
	public IIndexVersion commit(IEpoch epoch) {
		if (!concurrent) {
			return doCommit();
		}
		synchronized (this) {
			return doCommit();
		}
	}

	/**
	 * @return the version holding all the entries indexed so far
	 */
	protected IIndexVersion doCommit() {
		// The epoch is not kept: a version is only its entry count. The next
		// getOrCreateTransaction creates a new transaction on the same arrays.
		transaction = null;
		// A version with count 3 sees entries 0 to 2 only, whatever is appended later.
		return new Version(entryCount);
	}

	/**
	 * Appends an entry.
	 *
	 * @param key the key
	 * @param value the value
	 */
	protected void append(int key, int value) {
		if (key < 0) {
			throw new IllegalArgumentException("Negative key " + key);
		}
		if (key >= heads.length) {
			// Grows to at least key + 1 and at least double: with 4 heads, key 100 gives 101 and
			// key 5 gives 8.
			heads = Arrays.copyOf(heads, Math.max(key + 1, heads.length << 1));
		}
		final int entry = entryCount;
		if (entry == values.length) {
			values = Arrays.copyOf(values, entry << 1);
			previous = Arrays.copyOf(previous, entry << 1);
		}
		values[entry] = value;
		// Links are stored plus one, so 0 ends a list. Adding at the head leaves older links
		// intact, which keeps committed versions valid.
		previous[entry] = heads[key];
		heads[key] = entry + 1;
		entryCount = entry + 1;
	}

	/**
	 * @param key a key
	 * @param count number of entries visible
	 * @return the values of the key among the first <code>count</code> entries, sorted, or null
	 */
	protected TIntArrayList read(int key, int count) {
		// A key past the heads array reads as null, like a key with no entry.
		if (key < 0 || key >= heads.length) {
			return null;
		}
		TIntArrayList result = null;
		// The list runs newest first. Entries at or past count came after the commit and are
		// skipped, but still walked, so reads slow down as entries are added.
		for (int e = heads[key] - 1; e >= 0; e = previous[e] - 1) {
			if (e < count) {
				if (result == null) {
					result = new TIntArrayList();
				}
				result.add(values[e]);
			}
		}
		if (result != null) {
			// Sorted because the list order is newest first. Duplicates stay: a value indexed
			// twice is returned twice.
			result.sort();
		}
		return result;
	}

	/**
	 * @param key a key
	 * @param count number of entries visible
	 * @return the sorted values, read under the lock of a concurrent index
	 */
	protected TIntArrayList safeRead(int key, int count) {
		if (!concurrent) {
			return read(key, count);
		}
		// Reads also lock, since append may replace heads, values and previous while they are
		// read.
		synchronized (this) {
			return read(key, count);
		}
	}

	/**
	 * The open transaction: it writes in the index and sees all its entries.
	 */
	protected class Transaction implements IWritableIndex {

		@Override
		public void index(int key, int value) {
			if (!concurrent) {
				append(key, value);
				return;
			}
			synchronized (MultiVersionLazyDeleteLinkedIndex.this) {
				append(key, value);
			}
		}

		@Override
		public TIntArrayList getValuesSorted(int key) {
			// Integer.MAX_VALUE makes every entry visible, including those added after this
			// transaction was opened.
			return safeRead(key, Integer.MAX_VALUE);
		}
	}

	/**
	 * A committed version: it sees the entries indexed before its commit.
	 */
	protected class Version implements IIndexVersion {

		/** Number of entries at the commit */
		protected final int count;

		/**
		 * @param count number of entries at the commit
		 */
		protected Version(int count) {
			this.count = count;
		}

		@Override
		public TIntArrayList getValuesSorted(int key) {
			return safeRead(key, count);
		}
	}
}
