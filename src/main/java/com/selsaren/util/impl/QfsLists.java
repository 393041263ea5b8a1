package com.selsaren.util.impl;

import java.util.List;
import java.util.ListIterator;

/**
 * Static helpers on lists.
 */
public class QfsLists {

	/** Utility class */
	protected QfsLists() {
	}

	/**
	 * @param list a list
	 * @param <T> type of the elements
	 * @return an iterator that walks the list from its last element to its first
	 */
	public static <T> ListIterator<T> reverseIterator(List<T> list) {
		// Starts past the last element, so the first next() returns it: [a, b, c] is walked c, b,
		// a.
		return new ReverseIterator<T>(list.listIterator(list.size()));
	}

	/**
	 * A list iterator that walks another one backwards, from its current position: its next is the
	 * previous of the underlying iterator, and so on. Indices are those of the underlying list.
	 *
	 * @param <T> type of the elements
	 */
	public static class ReverseIterator<T> implements ListIterator<T> {

		/** The iterator walked backwards */
		protected final ListIterator<T> underlying;

		/**
		 * @param underlying the iterator to walk backwards
		 */
		public ReverseIterator(ListIterator<T> underlying) {
			this.underlying = underlying;
		}

		@Override
		public boolean hasNext() {
			return underlying.hasPrevious();
		}

		@Override
		public T next() {
			return underlying.previous();
		}

		@Override
		public boolean hasPrevious() {
			return underlying.hasNext();
		}

		@Override
		public T previous() {
			return underlying.next();
		}

		@Override
		public int nextIndex() {
			// On [a, b, c], nextIndex is 2 before the first next() and -1 once the walk is done.
			return underlying.previousIndex();
		}

		@Override
		public int previousIndex() {
			return underlying.nextIndex();
		}

		@Override
		public void remove() {
			// remove and set act on the element the underlying iterator returned last, which is
			// the one this iterator returned last.
			underlying.remove();
		}

		@Override
		public void set(T e) {
			underlying.set(e);
		}

		@Override
		public void add(T e) {
			underlying.add(e);
			// Steps back over the added element. The next element of the reverse walk stays the
			// same, and previous() returns the added one, as ListIterator.add requires.
			underlying.previous();
		}
	}
}
