package com.syvirel.pivot.mdx.utils.impl;

import java.util.AbstractList;
import java.util.RandomAccess;

/**
 * Simple Cyclic array implementation to avoid unnecessary object
 * allocations
 *
 * @param <T> Array type
 */
public class CyclicArray<T> {
	
	/** underlying object array */
	public final T[] underlying;
	
	/** current size */
	public int size = 0;
	
	/** current head index */
	public int head = 0;
	
	/**
	 * Constructor
	 * 
	 * @param underlying underlying object array
	 */
	public CyclicArray(T[] underlying) {
		// The array is used directly, not copied. Its length is the fixed capacity and must be at
		// least 1 for append to work.
		this.underlying = underlying;
	}
	
	/**
	 * Append new object to the cyclic array
	 * @param elt element to append
	 * @return any evicted object from the cyclic array
	 */
	public T append(T elt) {

		// Local copies are read once so the fields can be updated below without rereading them.
		final int maxSize = maxSize();
		
		final int size = this.size;
		final int head = this.head;
		
		final T was;
		
		// Until full, elements fill slots 0..n-1 and head stays 0, so virtual and actual indexes
		// coincide.
		if(size < maxSize) {
			was = null;
			underlying[size] = elt;
			this.size++;
		}
		else {
			// When full, the oldest element sits at head, is overwritten, and is returned.
			was = this.underlying[head];
			underlying[head] = elt;
			// Example with capacity 3: appending a, b, c, d gives [d, b, c] with head 1, so get(0)
			// is b and get(2) is d.
			this.head = (head + 1)%maxSize;
		}
		
		return was;
	}
	
	/**
	 * Translate a virtual index to an actual index
	 * 
	 * @param index virtual index
	 * @return actual index
	 */
	protected int offset(int index) {
		
		final int maxSize = maxSize();
		
		// Virtual index 0 is always the oldest element. For head 1 and capacity 3, index 2 maps to
		// (1 + 2) % 3 = 0.
		return (this.head + index) % maxSize;
	}
	
	/**
	 * Set a new value
	 * 
	 * @param index index
	 * @param elt new value
	 * @return evicted object
	 */
	public T set(int index, T elt) {
		
		// Only indexes below the current size are valid, so set can replace but never append.
		if(index < 0 || index >= size()) {
			throw new ArrayIndexOutOfBoundsException();
		}
		
		final int actIndex = offset(index);
		
		T was = this.underlying[actIndex];
		
		this.underlying[actIndex] = elt;
		
		return was;
	}
	
	/**
	 * Retrieve an element
	 * @param index element
	 * @return the element
	 */
	public T get(int index) {
		
		if(index < 0 || index >= size()) {
			throw new ArrayIndexOutOfBoundsException();
		}
		
		final int actIndex = offset(index);
		
		return this.underlying[actIndex];
	}
	
	/**
	 * Number of elements
	 * @return number of elements
	 */
	public int size() {
		return this.size;
	}
	
	/**
	 * Max size
	 * @return maximum number of elements
	 */
	public int maxSize() {
		return this.underlying.length;
	}
	
	/**
	 * Simple list interface to a {@link CyclicArray}
	 *
	 * @param <E> element type
	 */
	public static class CyclicArrayList<E> extends AbstractList<E> implements RandomAccess {
		
		/** underlying cyclic array */
		protected final CyclicArray<E> ca;
		
		/**
		 * Constructor
		 * @param ca underlying cyclic array
		 */
		public CyclicArrayList(CyclicArray<E> ca) {
			this.ca = ca;
		}

		/* (non-Javadoc)
		 * @see java.util.AbstractList#size()
		 */
		@Override
		public int size() {
			return this.ca.size();
		}
		
		/* (non-Javadoc)
		 * @see java.util.AbstractList#get(int)
		 */
		@Override
		public E get(int index) {
			return this.ca.get(index);
		}
		
		/* (non-Javadoc)
		 * @see java.util.AbstractList#set(int, java.lang.Object)
		 */
		@Override
		public E set(int index, E element) {
			return ca.set(index, element);
		}
	}
}
