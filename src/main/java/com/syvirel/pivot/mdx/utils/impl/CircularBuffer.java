package com.syvirel.pivot.mdx.utils.impl;

/**
 * Ring buffer of fixed capacity that keeps the last elements added: once full, each new
 * element replaces the oldest one. A {@link CyclicArray} over an array of that capacity.
 *
 * @param <T> type of the elements
 */
public class CircularBuffer<T> extends CyclicArray<T> {

	/**
	 * Constructor.
	 *
	 * @param capacity number of elements kept, at least 1
	 */
	@SuppressWarnings("unchecked")
	public CircularBuffer(int capacity) {
		// The capacity is checked inside the super call, before the array is allocated. A capacity
		// of 0 or less throws IllegalArgumentException.
		super((T[]) new Object[checkCapacity(capacity)]);
	}

	/**
	 * @param capacity a capacity
	 * @return the capacity, if it is at least 1
	 */
	private static int checkCapacity(int capacity) {
		if (capacity < 1) {
			throw new IllegalArgumentException("Capacity must be positive: " + capacity);
		}
		return capacity;
	}

	/**
	 * Adds an element; when the buffer is full, the oldest element is dropped.
	 *
	 * @param element the element to add
	 */
	public void add(T element) {
		append(element);
	}

	/**
	 * @return the oldest element held, <code>null</code> if the buffer is empty
	 */
	public T peek() {
		// size is tested first so that an empty buffer returns null instead of calling get(0).
		return size == 0 ? null : get(0);
	}

}
