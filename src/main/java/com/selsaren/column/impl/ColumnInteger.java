package com.selsaren.column.impl;

import com.selsaren.column.IColumnInteger;

import java.util.Arrays;

/**
 * Column of ints stored in chunks of a fixed size, so that growing never copies the values. The
 * rows that were never written read as 0. A concurrent column may grow while other threads read
 * it.
 */
public class ColumnInteger implements IColumnInteger {

	/** Number of rows in a chunk */
	protected final int chunkSize;

	/** True if several threads may grow the column */
	protected final boolean concurrent;

	/** Value of the rows that were never written */
	protected final int defaultValue;

	/** The chunks */
	protected volatile int[][] chunks;

	/** Number of rows the column holds */
	protected volatile int capacity;

	/**
	 * @param chunkSize number of rows in a chunk
	 * @param concurrent true if several threads may grow the column
	 */
	public ColumnInteger(int chunkSize, boolean concurrent) {
		// Zero is already the content of a new int array, so no chunk needs filling.
		this(chunkSize, concurrent, 0);
	}

	/**
	 * @param chunkSize number of rows in a chunk
	 * @param concurrent true if several threads may grow the column
	 * @param defaultValue value of the rows that were never written
	 */
	protected ColumnInteger(int chunkSize, boolean concurrent, int defaultValue) {
		if (chunkSize <= 0) {
			throw new IllegalArgumentException("Chunk size " + chunkSize);
		}
		this.chunkSize = chunkSize;
		this.concurrent = concurrent;
		this.defaultValue = defaultValue;
		this.chunks = new int[0][];
	}

	/**
	 * Grows the column so that it holds at least the given number of rows.
	 *
	 * @param capacity the number of rows
	 */
	public void ensureCapacity(int capacity) {
		if (capacity <= this.capacity) {
			return;
		}
		// Only a concurrent column takes the lock. The unlocked check above keeps the common case
		// cheap.
		if (concurrent) {
			synchronized (this) {
				grow(capacity);
			}
		} else {
			grow(capacity);
		}
	}

	/**
	 * @param capacity the number of rows to hold
	 */
	protected void grow(int capacity) {
		// Checked again because another thread may have grown the column while this one waited for
		// the lock.
		if (capacity <= this.capacity) {
			return;
		}
		// Rounds up to whole chunks. For example, capacity 10 with chunk size 4 gives 3 chunks and
		// a capacity of 12.
		final int chunkCount = (capacity + chunkSize - 1) / chunkSize;
		// Chunks that already exist are kept as they are, so their values are never copied.
		final int[][] newChunks = Arrays.copyOf(chunks, Math.max(chunkCount, chunks.length));
		for (int c = 0; c < chunkCount; c++) {
			if (newChunks[c] == null) {
				newChunks[c] = new int[chunkSize];
				// Only a default other than 0 needs a fill, because new int arrays already hold 0.
				if (defaultValue != 0) {
					Arrays.fill(newChunks[c], defaultValue);
				}
			}
		}
		// Chunks are published before the capacity, so a thread that sees the new capacity also
		// sees chunks covering it.
		this.chunks = newChunks;
		this.capacity = chunkCount * chunkSize;
	}

	@Override
	public int readInt(int row) {
		final int[][] chunks = this.chunks;
		final int c = row / chunkSize;
		// Every slot below chunks.length was filled by grow, so no null check is needed here.
		return c < chunks.length ? chunks[c][row % chunkSize] : defaultValue;
	}

	/**
	 * @param row a row, below the capacity
	 * @param value the new int of the row
	 */
	public void write(int row, int value) {
		if (row < 0 || row >= capacity) {
			throw new IndexOutOfBoundsException("Row " + row + " beyond the capacity " + capacity);
		}
		chunks[row / chunkSize][row % chunkSize] = value;
	}

	/**
	 * Adds a delta to the int of a row.
	 *
	 * @param row a row, below the capacity
	 * @param delta the delta to add
	 * @return the new int of the row
	 */
	public int addInt(int row, int delta) {
		// The read and the write take no lock, so callers adding to one row from several threads
		// must serialize those calls. The sum wraps on int overflow.
		final int value = readInt(row) + delta;
		write(row, value);
		return value;
	}
}
