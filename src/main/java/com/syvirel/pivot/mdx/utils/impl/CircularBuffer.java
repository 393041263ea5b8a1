package com.syvirel.pivot.mdx.utils.impl;

/**
 * Ring buffer of fixed capacity that keeps the last elements added: once full, each new
 * element replaces the oldest one.
 *
 * @param <T> type of the elements
 */
public class CircularBuffer<T> {

	/** The elements, the oldest at {@link #head} once the buffer is full */
	protected final Object[] elements;

	/** Index of the oldest element */
	protected int head = 0;

	/** Number of elements held */
	protected int size = 0;

	/**
	 * Constructor.
	 *
	 * @param capacity number of elements kept, at least 1
	 */
	public CircularBuffer(int capacity) {
		if (capacity < 1) {
			throw new IllegalArgumentException("Capacity must be positive: " + capacity);
		}
		this.elements = new Object[capacity];
	}

	/**
	 * Adds an element; when the buffer is full, the oldest element is dropped.
	 *
	 * @param element the element to add
	 */
	public void add(T element) {
		if (size < elements.length) {
			elements[(head + size) % elements.length] = element;
			size++;
		} else {
			// Full: the new element takes the place of the oldest one
			elements[head] = element;
			head = (head + 1) % elements.length;
		}
	}

	/**
	 * @return the oldest element held, <code>null</code> if the buffer is empty
	 */
	@SuppressWarnings("unchecked")
	public T peek() {
		return size == 0 ? null : (T) elements[head];
	}

	/**
	 * @return the number of elements held
	 */
	public int size() {
		return size;
	}

}
