package com.selsaren.dic.impl;

import java.util.Arrays;

/**
 * Dictionary of partial points: the key of a row of an {@link IntegerArrayDictionary} is the
 * projection of its point on some coordinates (the pattern). The projection is written in a
 * buffer given by the caller, which then holds the coordinates of the matched point.
 */
public class PointReferenceDictionary {

	/** The points the rows refer to */
	protected final IntegerArrayDictionary points;

	/** Indices, in the points, of the coordinates that make a key */
	protected final int[] pattern;

	/**
	 * True if each position keeps only the row it was mapped with, false if it keeps a copy of
	 * the projected coordinates
	 */
	protected final boolean reference;

	/** Row of each position (reference mode) */
	protected int[] rows;

	/** Projected coordinates of each position (copy mode) */
	protected int[][] copies;

	/** Hash of each position */
	protected int[] hashes;

	/** Open addressing table: position + 1 in each slot, 0 for a free slot */
	protected int[] table;

	/** Number of keys */
	protected int size;

	/**
	 * @param points the points the rows refer to
	 * @param pattern indices, in the points, of the coordinates that make a key
	 * @param reference true to keep only the row of each key, false to keep a copy of its
	 *        projected coordinates
	 */
	public PointReferenceDictionary(IntegerArrayDictionary points, int[] pattern, boolean reference) {
		this.points = points;
		this.pattern = pattern;
		this.reference = reference;
		final int capacity = Dictionary.DEFAULT_CAPACITY;
		if (reference) {
			this.rows = new int[capacity];
		} else {
			this.copies = new int[capacity][];
		}
		this.hashes = new int[capacity];
		// Same start as a default Dictionary: 16 positions and a table of 32.
		this.table = new int[Dictionary.tableSize(capacity)];
	}

	/**
	 * @return a buffer to pass to {@link #getPosition(int, int[])} and {@link #map(int, int[])}
	 */
	public int[] createBuffer() {
		return new int[pattern.length];
	}

	/**
	 * Writes the key of the row in the buffer, and looks it up.
	 *
	 * @param row a row of the points
	 * @param buffer receives the key of the row
	 * @return the position of the key, or -1 if it was not mapped
	 */
	public int getPosition(int row, int[] buffer) {
		// The buffer is overwritten even when the key is missing. On return it holds the
		// projection of the row.
		project(row, buffer);
		final int h = Dictionary.spread(Arrays.hashCode(buffer));
		final int mask = table.length - 1;
		for (int slot = h & mask;; slot = (slot + 1) & mask) {
			final int pos = table[slot] - 1;
			if (pos < 0) {
				return -1;
			}
			// The hash is checked first, so the stored key is compared only on a likely match.
			if (hashes[pos] == h && keyEquals(pos, buffer)) {
				return pos;
			}
		}
	}

	/**
	 * Writes the key of the row in the buffer, and adds it if it is not mapped yet.
	 *
	 * @param row a row of the points
	 * @param buffer receives the key of the row
	 * @return the position of the key
	 */
	public int map(int row, int[] buffer) {
		// getPosition has filled the buffer with the key of the row, and the code below reads it
		// from there.
		final int existing = getPosition(row, buffer);
		if (existing >= 0) {
			return existing;
		}
		final int pos = size;
		if (pos == hashes.length) {
			final int capacity = pos + (pos >> 1) + 1;
			hashes = Arrays.copyOf(hashes, capacity);
			if (reference) {
				rows = Arrays.copyOf(rows, capacity);
			} else {
				copies = Arrays.copyOf(copies, capacity);
			}
		}
		// In reference mode the key is read back from the points through the row, so that point
		// must not change while it is mapped.
		if (reference) {
			rows[pos] = row;
		} else {
			// A copy, because the caller reuses the buffer in the next call.
			copies[pos] = buffer.clone();
		}
		hashes[pos] = Dictionary.spread(Arrays.hashCode(buffer));
		size = pos + 1;
		// On growth the table is rebuilt from all positions, the new one included. Otherwise only
		// the new position is placed. Either way insert probes again, since getPosition does not
		// return its free slot.
		if (Dictionary.tableSize(size) > table.length) {
			table = new int[Dictionary.tableSize(size)];
			for (int p = 0; p < size; p++) {
				insert(p);
			}
		} else {
			insert(pos);
		}
		return pos;
	}

	/**
	 * @param pos a position to put in the table
	 */
	protected void insert(int pos) {
		final int mask = table.length - 1;
		// hashes hold spread values, so the probe starts where getPosition looks.
		int slot = hashes[pos] & mask;
		while (table[slot] != 0) {
			slot = (slot + 1) & mask;
		}
		table[slot] = pos + 1;
	}

	/**
	 * @param row a row of the points
	 * @param buffer receives the coordinates of the point of the row at the pattern indices
	 */
	protected void project(int row, int[] buffer) {
		// A row that is not a position of the points makes read throw IndexOutOfBoundsException.
		final int[] point = points.readCoordinates(row);
		for (int i = 0; i < pattern.length; i++) {
			// Every pattern index must be below the length of the point.
			buffer[i] = point[pattern[i]];
		}
	}

	/**
	 * @param pos a position
	 * @param key a projected key
	 * @return true if the key of the position equals the given key
	 */
	protected boolean keyEquals(int pos, int[] key) {
		if (!reference) {
			return Arrays.equals(copies[pos], key);
		}
		final int[] point = points.readCoordinates(rows[pos]);
		// Compares coordinate by coordinate, without building the projection of the stored row.
		for (int i = 0; i < pattern.length; i++) {
			if (point[pattern[i]] != key[i]) {
				return false;
			}
		}
		return true;
	}
}
