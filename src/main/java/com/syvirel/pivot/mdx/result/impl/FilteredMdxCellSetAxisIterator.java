package com.syvirel.pivot.mdx.result.impl;

import com.selsaren.bitmap.IBitmap;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.set.IRandomAccessSet;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.result.IMdxCellSetAxis;

import java.util.Iterator;

/**
 * Filtering iterator over another random iterator
 * 
 */
public class FilteredMdxCellSetAxisIterator implements IMdxCellSetAxis.IMdxCellSetAxisIterator {

	/**
	 * Underlying set
	 */
	protected final IRandomAccessSet underlying;

	/**
	 * Iterator on the filtered values
	 */
	protected Iterator<Long> filteredIterator;

	/**
	 * Filter
	 */
	protected final IBitmap filterOut;

	/**
	 * Current position on the target iterator
	 */
	protected int pos;

	/**
	 * Size of the target iterator
	 */
	protected final int size;

	/**
	 * Current position in the underlying set, filtered items included.
	 */
	protected int underlyingPos;

	/**
	 * Size of the underlying set.
	 */
	protected final int underlyingSize;

	/**
	 * Current next filtered value
	 */
	protected int nextSkip;

	/**
	 * Constructor
	 * @param underlying
	 * @param filter
	 * @param size
	 */
	public FilteredMdxCellSetAxisIterator(
			IRandomAccessSet underlying,
			IBitmap filter,
			int size) {
		this.underlying = underlying;
		this.filterOut = filter;
		this.size = size;
		this.underlyingSize = underlying.size();
		reset();
	}

	/**
	 * Returns the hierarchy at the given index in the underlying set.
	 */
	public IMdxHierarchy getHierarchy(int index) {
		return underlying.getHierarchy(index);
	}

	/**
	 * @see com.syvirel.pivot.mdx.result.IMdxCellSetAxis.IMdxCellSetAxisIterator#getHierarchyCount()
	 */
	@Override
	public int getHierarchyCount() {
		return underlying.getHierarchyCount();
	}

	/**
	 * @see java.util.Iterator#hasNext()
	 */
	@Override
	public boolean hasNext() {
		// Counts returned tuples, not underlying positions, so iteration stops after size tuples.
		return pos < size - 1;
	}

	/**
	 * @see java.util.Iterator#next()
	 */
	@Override
	public ITuple next() {
		++pos;
		++underlyingPos;
		// We might skip several items in sequence
		while (underlyingPos == nextSkip) {
			++underlyingPos;
			// Once the filter is exhausted nextSkip is -1, which underlyingPos never reaches, so
			// the loop ends.
			nextNextSkip();
		}
		return underlying.getTuple(underlyingPos);
	}

	/**
	 * @see com.syvirel.pivot.mdx.result.IMdxCellSetAxis.IMdxCellSetAxisIterator#reset()
	 */
	@Override
	public void reset() {
		pos = -1;
		underlyingPos = -1;
		// A fresh bitmap iterator, so a pass after reset sees every filtered position again.
		filteredIterator = filterOut.iterator();
		nextNextSkip();
	}

	/**
	 * @see com.syvirel.pivot.mdx.result.IMdxCellSetAxis.IMdxCellSetAxisIterator#peek()
	 */
	@Override
	public ITuple peek() {
		// Skips filtered positions and keeps that advance, so the following next() lands on the
		// same tuple peek returned.
		while(underlyingPos+1 == nextSkip) {
			++underlyingPos;
			nextNextSkip();
		}
		return underlying.getTuple(underlyingPos+1);
	}

	/**
	 * Updates the value of {@link #nextSkip} to the next filtered value, or to -1 if no more filtered values are available
	 */
	protected void nextNextSkip() {
		nextSkip = filteredIterator.hasNext() ?  filteredIterator.next().intValue() : -1;
	}

}
