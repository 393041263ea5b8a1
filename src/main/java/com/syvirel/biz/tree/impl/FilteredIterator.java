package com.syvirel.biz.tree.impl;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Generic abstract filtered iterator implementation.
 * A concrete implementation must override the match() method
 * which determines whether an iterated entry matches the filter.
 * 
 * All entries for which match() returns false are ignored.
 * 
 *
 */
public abstract class FilteredIterator<E> implements Iterator<E>{
	
	/**
	 * The underlying inner iterator
	 */
	protected final Iterator<? extends E> underlying;

	/**
	 * True if the current entry is not ready ...
	 */
	protected boolean computeNext = true;
	
	/**
	 * The current entry
	 */
	protected E next;
	
	protected boolean hashNext;
	
	/**
	 * Constructor.
	 * 
	 * @param it the inner underlying iterator
	 */
	public FilteredIterator(Iterator<? extends E> it) {
		this.underlying = it;
	}
	
	
	@Override
	public boolean hasNext() {
		// computeNext true means nothing is buffered. Otherwise the buffered match is kept, so
		// repeated hasNext calls do not skip elements.
		if (computeNext) {
			return advance();
		}
		return true;
	}

	@Override
	public E next() {
		// Return the match buffered by an earlier hasNext. Setting the flag makes the next call
		// advance again.
		if (!computeNext) {
			computeNext = true;
			return next;
		}
		
		if (advance()) {
			computeNext = true;
			return next;
		}
		
		throw new NoSuchElementException();
	}

	@Override
	public void remove() {
		// After hasNext has buffered ahead, the underlying iterator sits past the last returned
		// element, so removing would delete the wrong one.
		if (!computeNext) {
			throw new IllegalStateException("remove() can only be called after next()");
		}
		underlying.remove();
	}

	/**
	 * Advance the iterator to the next element.
	 * @return true if there are more element, false otherwise.
	 */
	protected boolean advance() {
		while (underlying.hasNext()) {
			E v = underlying.next();
			if (match(v)) {
				this.next = v;
				computeNext = false;
				return true;
			}
		}
			
		// Drops the reference once the underlying iterator is exhausted.
		this.next = null;
		return false;
	}
	
	/**
	 * Determines whether an iterated element matches the filter.
	 * @param element the iterated element to attest.
	 * @return true if the iterator element matches the filter.
	 */
	protected abstract boolean match(E element);
}
