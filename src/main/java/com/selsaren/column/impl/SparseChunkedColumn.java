package com.selsaren.column.impl;

import java.util.Arrays;

/**
 * Chunked column whose chunks are allocated only when a value other than the default value is
 * written in them: growing only raises the capacity, and the rows of a missing chunk read as the
 * default value.
 *
 * @param <T> type of the values
 */
public class SparseChunkedColumn<T> extends ChunkedColumn<T> {

	/**
	 * @param chunkSize number of rows in a chunk
	 * @param concurrent true if several threads may grow the column
	 * @param defaultValue value of the rows that were never written
	 */
	public SparseChunkedColumn(int chunkSize, boolean concurrent, T defaultValue) {
		super(chunkSize, concurrent, defaultValue);
	}

	@Override
	protected void grow(int capacity) {
		if (capacity <= this.capacity) {
			return;
		}
		final int chunkCount = (capacity + chunkSize - 1) / chunkSize;
		// The chunk array grows by at least half its length. For example, 4 slots become 6. The
		// new slots stay null.
		if (chunkCount > chunks.length) {
			chunks = Arrays.copyOf(chunks, Math.max(chunkCount, chunks.length + (chunks.length >> 1)));
		}
		// Only the capacity is raised. No chunk is allocated here.
		this.capacity = chunkCount * chunkSize;
	}

	@Override
	public void write(int row, T value) {
		if (row < 0 || row >= capacity) {
			throw new IndexOutOfBoundsException("Row " + row + " beyond the capacity " + capacity);
		}
		final int c = row / chunkSize;
		Object[] chunk = chunks[c];
		if (chunk == null) {
			// The missing chunk already reads as the default, so nothing needs storing. The test
			// is identity, so an equal but distinct object still allocates the chunk.
			if (value == defaultValue) {
				return;
			}
			if (concurrent) {
				// Without the lock, two threads could each allocate the same chunk, and one of
				// their writes would be lost.
				synchronized (this) {
					chunk = allocate(c);
				}
			} else {
				chunk = allocate(c);
			}
		}
		chunk[row % chunkSize] = value;
	}

	/**
	 * @param c index of a chunk
	 * @return the chunk, allocated if it was missing
	 */
	protected Object[] allocate(int c) {
		// Checked again because another thread may have allocated the chunk while this one waited
		// for the lock.
		Object[] chunk = chunks[c];
		if (chunk == null) {
			chunk = newChunk();
			chunks[c] = chunk;
		}
		return chunk;
	}
}
