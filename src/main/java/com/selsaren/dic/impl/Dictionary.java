package com.selsaren.dic.impl;

import com.selsaren.dic.IWritableDictionary;

import java.util.Arrays;
import java.util.Objects;

/**
 * Hash dictionary: the keys are kept in an array by position, and an open addressing table maps
 * their hash codes to their positions. Keys are compared with {@link Object#equals(Object)};
 * subclasses change that through {@link #hash(Object)} and {@link #equals(Object, int)}.
 *
 * @param <K> type of the keys
 */
public class Dictionary<K> implements IWritableDictionary<K> {

	/** Default number of keys the dictionary is sized for */
	protected static final int DEFAULT_CAPACITY = 16;

	/** The keys, by position */
	protected Object[] keys;

	/** The hash of each key, by position */
	protected int[] hashes;

	/** Open addressing table: position + 1 of the key in each slot, 0 for a free slot */
	protected int[] table;

	/** Number of keys */
	protected int size;

	/** Creates an empty dictionary. */
	public Dictionary() {
		this(DEFAULT_CAPACITY);
	}

	/**
	 * Creates an empty dictionary.
	 *
	 * @param initialCapacity the number of keys the dictionary is first sized for
	 */
	public Dictionary(int initialCapacity) {
		// At least 2. For example, initialCapacity 0 gives keys of length 2 and a table of 4.
		final int capacity = Math.max(2, initialCapacity);
		this.keys = new Object[capacity];
		this.hashes = new int[capacity];
		this.table = new int[tableSize(capacity)];
	}

	/**
	 * @param key a key
	 * @return the hash code of the key
	 */
	protected int hash(K key) {
		return Objects.hashCode(key);
	}

	/**
	 * @param key a key
	 * @param address the position of a key of the dictionary
	 * @return true if the key equals the key at that position
	 */
	protected boolean equals(K key, int address) {
		return Objects.equals(keys[address], key);
	}

	/**
	 * @param key a key that is added
	 * @return what the dictionary keeps for that key (the key itself by default)
	 */
	protected K store(K key) {
		return key;
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public int getPosition(K key) {
		final int h = spread(hash(key));
		final int[] table = this.table;
		final int mask = table.length - 1;
		// The table always has at least twice as many slots as keys, so a free slot ends the
		// probe. Keys are only removed all at once, so no probe chain is ever broken.
		for (int slot = h & mask;; slot = (slot + 1) & mask) {
			final int pos = table[slot] - 1;
			if (pos < 0) {
				return -1;
			}
			// The stored hash is the spread one, and checking it first skips equals on most
			// collisions.
			if (hashes[pos] == h && equals(key, pos)) {
				return pos;
			}
		}
	}

	@Override
	public int map(K key) {
		final int h = spread(hash(key));
		int mask = table.length - 1;
		int slot = h & mask;
		// slot is kept after the loop: it is the free slot the new key takes when the table does
		// not grow.
		for (;; slot = (slot + 1) & mask) {
			final int pos = table[slot] - 1;
			if (pos < 0) {
				break;
			}
			if (hashes[pos] == h && equals(key, pos)) {
				return pos;
			}
		}

		// New key
		final int pos = size;
		if (pos == keys.length) {
			// Growth by half plus one, for example 16 keys to 25.
			final int capacity = pos + (pos >> 1) + 1;
			keys = Arrays.copyOf(keys, capacity);
			hashes = Arrays.copyOf(hashes, capacity);
		}
		// store may return a copy; that copy is what later lookups compare against.
		keys[pos] = store(key);
		hashes[pos] = h;
		size = pos + 1;
		// The 17th key of a default dictionary turns tableSize into 64, above 32. rehash then
		// places every position, the new one included, so slot is not used.
		if (tableSize(size) > table.length) {
			rehash(tableSize(size));
		} else {
			table[slot] = pos + 1;
		}
		return pos;
	}

	@SuppressWarnings("unchecked")
	@Override
	public K read(int position) {
		if (position < 0 || position >= size) {
			throw new IndexOutOfBoundsException("Position " + position + " out of [0, " + size + ")");
		}
		return (K) keys[position];
	}

	@Override
	public void clear() {
		// The arrays keep their length. Keys are nulled so they can be collected, hashes are left
		// to be overwritten, and all slots become free.
		Arrays.fill(keys, 0, size, null);
		Arrays.fill(table, 0);
		size = 0;
	}

	/**
	 * Rebuilds the table with the given size.
	 *
	 * @param newSize the new table size, a power of two
	 */
	protected void rehash(int newSize) {
		final int[] newTable = new int[newSize];
		final int mask = newSize - 1;
		for (int pos = 0; pos < size; pos++) {
			// hashes already hold spread values, so they are not spread again, and probing matches
			// getPosition.
			int slot = hashes[pos] & mask;
			while (newTable[slot] != 0) {
				slot = (slot + 1) & mask;
			}
			newTable[slot] = pos + 1;
		}
		this.table = newTable;
	}

	/**
	 * @param capacity a number of keys
	 * @return the table size for that many keys: a power of two, at least twice as large
	 */
	protected static int tableSize(int capacity) {
		// Smallest power of two not below the capacity, doubled: 2 gives 4, 5 gives 16, 16 gives
		// 32.
		return Integer.highestOneBit(Math.max(2, capacity) * 2 - 1) << 1;
	}

	/**
	 * @param h a hash code
	 * @return the hash code with its high bits mixed into its low bits
	 */
	protected static int spread(int h) {
		// The multiplier is odd, so distinct hash codes stay distinct. Folding the high half in
		// matters because the mask keeps only the low bits.
		h *= 0x9E3779B9;
		return h ^ (h >>> 16);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append('[');
		for (int i = 0; i < size; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			final Object key = keys[i];
			// An int[] key is shown by content, since its own toString shows only its identity.
			sb.append(i).append('=').append(key instanceof int[] ? Arrays.toString((int[]) key) : key);
		}
		return sb.append(']').toString();
	}
}
