package com.selsaren.bitmap.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IMatchProcedure;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Bitmap stored in an array of long words, bit <code>i</code> being bit <code>i % 64</code> of
 * word <code>i / 64</code>. It grows as bits are set.
 */
public class Bitmap implements IBitmap {

	/** The words */
	protected long[] words;

	/** Creates an empty bitmap. */
	public Bitmap() {
		// Starts with one word so that get, set and nextSetBit always have a word to look at.
		this.words = new long[1];
	}

	/**
	 * @param words the words of the new bitmap (not copied)
	 */
	protected Bitmap(long[] words) {
		this.words = words;
	}

	/**
	 * @param row a row
	 * @return true if the bit of the row is set
	 */
	public boolean get(int row) {
		final int w = row >>> 6;
		// A row past the last word reads as clear instead of throwing. The shift only uses the low
		// 6 bits of row, so it picks bit row % 64 of word w.
		return w < words.length && (words[w] & (1L << row)) != 0;
	}

	@Override
	public void set(int row) {
		if (row < 0) {
			throw new IndexOutOfBoundsException("Negative row " + row);
		}
		final int w = row >>> 6;
		// Grows the array before the write, so a row far past the end allocates all the words up
		// to it.
		ensureWords(w + 1);
		words[w] |= 1L << row;
	}

	@Override
	public int cardinality() {
		int c = 0;
		for (long word : words) {
			c += Long.bitCount(word);
		}
		return c;
	}

	@Override
	public void not(int size) {
		// Example: size 70 gives full = 1 and rest = 6. Word 0 is flipped whole, and only bits 0
		// to 5 of word 1 are flipped with the mask 0x3F.
		final int full = size >>> 6;
		ensureWords(full + 1);
		for (int w = 0; w < full; w++) {
			words[w] = ~words[w];
		}
		// Bits at or above size are never touched, so rows past size keep their value.
		final int rest = size & 63;
		if (rest != 0) {
			words[full] ^= (1L << rest) - 1;
		}
	}

	@Override
	public IBitmap or(IBitmap other) {
		final long[] o = toBitmap(other).words;
		// Works on a copy as long as the longer input, so neither this bitmap nor the other one
		// changes.
		final long[] result = Arrays.copyOf(words, Math.max(words.length, o.length));
		for (int w = 0; w < o.length; w++) {
			result[w] |= o[w];
		}
		return create(result);
	}

	/**
	 * Clears the bits that are not set in the other bitmap.
	 *
	 * @param other another bitmap
	 */
	protected void andInPlace(IBitmap other) {
		final long[] o = toBitmap(other).words;
		// Words past the end of the other bitmap are cleared. The length of this array never
		// changes.
		for (int w = 0; w < words.length; w++) {
			words[w] &= w < o.length ? o[w] : 0L;
		}
	}

	/**
	 * Sets the bits that are set in the other bitmap.
	 *
	 * @param other another bitmap
	 */
	protected void orInPlace(IBitmap other) {
		final long[] o = toBitmap(other).words;
		// Grows first, so every word of the other bitmap has a place to go.
		ensureWords(o.length);
		for (int w = 0; w < o.length; w++) {
			words[w] |= o[w];
		}
	}

	@Override
	public void forEachBit(IMatchProcedure procedure) {
		for (int w = 0; w < words.length; w++) {
			long word = words[w];
			while (word != 0) {
				final int bit = Long.numberOfTrailingZeros(word);
				// Row = w * 64 + bit, computed as a long.
				if (!procedure.match(((long) w << 6) + bit)) {
					return;
				}
				// Clears the lowest set bit. For example, 0b1100 becomes 0b1000.
				word &= word - 1;
			}
		}
	}

	@Override
	public Iterator<Long> iterator() {
		return new Iterator<Long>() {

			/** The next set bit, or -1 */
			protected long next = nextSetBit(0);

			@Override
			public boolean hasNext() {
				return next >= 0;
			}

			@Override
			public Long next() {
				if (next < 0) {
					throw new NoSuchElementException();
				}
				final long current = next;
				next = nextSetBit(current + 1);
				return current;
			}
		};
	}

	/**
	 * @param from the first row to look at
	 * @return the first set bit from that row, or -1
	 */
	protected long nextSetBit(long from) {
		int w = (int) (from >>> 6);
		if (w >= words.length) {
			return -1;
		}
		// The shift only uses the low 6 bits of from, so this clears the bits below from % 64 in
		// the first word.
		long word = words[w] & (-1L << from);
		while (true) {
			if (word != 0) {
				return ((long) w << 6) + Long.numberOfTrailingZeros(word);
			}
			if (++w >= words.length) {
				return -1;
			}
			word = words[w];
		}
	}

	/**
	 * @param count the number of words needed
	 */
	protected void ensureWords(int count) {
		if (count > words.length) {
			// Doubling keeps repeated growth cheap, and it never gives fewer than count words.
			words = Arrays.copyOf(words, Math.max(count, words.length << 1));
		}
	}

	/**
	 * @param words the words of a new bitmap
	 * @return a new bitmap of the same class with those words
	 */
	protected Bitmap create(long[] words) {
		return new Bitmap(words);
	}

	/**
	 * @param bitmap a bitmap
	 * @return the bitmap itself if it is a {@link Bitmap}, or else a copy of its bits
	 */
	protected static Bitmap toBitmap(IBitmap bitmap) {
		// Returns the same instance, not a copy, so callers must only read its words.
		if (bitmap instanceof Bitmap) {
			return (Bitmap) bitmap;
		}
		final Bitmap copy = new Bitmap();
		bitmap.forEachBit(row -> {
			copy.set((int) row);
			return true;
		});
		return copy;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("{");
		forEachBit(row -> {
			// A length above 1 means a row was already written after the opening brace.
			if (sb.length() > 1) {
				sb.append(", ");
			}
			sb.append(row);
			return true;
		});
		return sb.append('}').toString();
	}
}
