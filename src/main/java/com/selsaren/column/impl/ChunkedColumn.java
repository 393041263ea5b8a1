package com.selsaren.column.impl;

import com.selsaren.column.IColumn;

import java.util.Arrays;

/**
 * Column stored in chunks of a fixed size, so that growing never copies the values. The chunks
 * are allocated as soon as {@link #ensureCapacity(int)} covers them. A concurrent column may grow
 * while other threads read it.
 *
 * @param <T> type of the values
 */
public class ChunkedColumn<T> implements IColumn<T> {

	/** Number of rows in a chunk */
	protected final int chunkSize;

	/** True if several threads may grow the column */
	protected final boolean concurrent;

	/** Value of the rows that were never written */
	protected final T defaultValue;

	/** The chunks */
	protected volatile Object[][] chunks;

	/** Number of rows the column holds */
	protected volatile int capacity;

	/**
	 * @param chunkSize number of rows in a chunk
	 * @param concurrent true if several threads may grow the column
	 * @param defaultValue value of the rows that were never written
	 */
	public ChunkedColumn(int chunkSize, boolean concurrent, T defaultValue) {
		if (chunkSize <= 0) {
			throw new IllegalArgumentException("Chunk size " + chunkSize);
		}
		this.chunkSize = chunkSize;
		this.concurrent = concurrent;
		this.defaultValue = defaultValue;
		this.chunks = new Object[0][];
	}

	@Override
	public int getCapacity() {
		return capacity;
	}

	@Override
	public void ensureCapacity(int capacity) {
		// Reads the volatile capacity with no lock, so the common case, where no growth is needed,
		// stays lock free.
		if (capacity <= this.capacity) {
			return;
		}
		if (concurrent) {
			// Two threads may both pass the check above, so grow checks the capacity again under
			// the lock.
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
		if (capacity <= this.capacity) {
			return;
		}
		// Rounds up to whole chunks. For example, capacity 10 with chunk size 4 gives 3 chunks and
		// a capacity of 12.
		final int chunkCount = (capacity + chunkSize - 1) / chunkSize;
		// Copies only the chunk references, never the values, and never shrinks the array.
		final Object[][] newChunks = Arrays.copyOf(chunks, Math.max(chunkCount, chunks.length));
		// Fills every missing chunk up to the count, so reads below the capacity find an allocated
		// chunk.
		for (int c = 0; c < chunkCount; c++) {
			if (newChunks[c] == null) {
				newChunks[c] = newChunk();
			}
		}
		// Chunks are published before the capacity, so a thread that sees the new capacity also
		// sees chunks covering it.
		this.chunks = newChunks;
		this.capacity = chunkCount * chunkSize;
	}

	/**
	 * @return a new chunk holding the default value in each row
	 */
	protected Object[] newChunk() {
		final Object[] chunk = new Object[chunkSize];
		// A new array already holds null, so a null default needs no fill.
		if (defaultValue != null) {
			Arrays.fill(chunk, defaultValue);
		}
		return chunk;
	}

	@SuppressWarnings("unchecked")
	@Override
	public T read(int row) {
		// Takes one copy of the field, so the bounds check and the access use the same array.
		final Object[][] chunks = this.chunks;
		final int c = row / chunkSize;
		if (c >= chunks.length || chunks[c] == null) {
			return defaultValue;
		}
		return (T) chunks[c][row % chunkSize];
	}

	@Override
	public void write(int row, T value) {
		if (row < 0 || row >= capacity) {
			throw new IndexOutOfBoundsException("Row " + row + " beyond the capacity " + capacity);
		}
		chunks[row / chunkSize][row % chunkSize] = value;
	}
}
