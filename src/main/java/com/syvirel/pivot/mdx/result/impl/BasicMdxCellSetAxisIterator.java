package com.syvirel.pivot.mdx.result.impl;

import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.set.IRandomAccessSet;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.result.IMdxCellSetAxis;

/**
 * Random iterator through a {@link IRandomAccessSet}
 * 
 */
public class BasicMdxCellSetAxisIterator implements IMdxCellSetAxis.IMdxCellSetAxisIterator {

	/**
	 * The underlying set
	 */
	protected final IRandomAccessSet underlying;

	/**
	 * Current position in the iterator
	 */
	protected int pos;

	/**
	 * Constructor
	 * 
	 * @param underlying the underlying set
	 */
	public BasicMdxCellSetAxisIterator(IRandomAccessSet underlying) {
		this.underlying = underlying;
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
		// pos is the index of the last tuple returned, -1 before the first next(). With size 3,
		// hasNext is true for pos -1, 0 and 1.
		return (pos+1) < underlying.size();
	}

	/**
	 * @see com.syvirel.pivot.mdx.result.IMdxCellSetAxis.IMdxCellSetAxisIterator#peek()
	 */
	@Override
	public ITuple peek() {
		// Reads the tuple next() would return without moving pos.
		return underlying.getTuple(pos+1);
	}

	/**
	 * @see com.syvirel.pivot.mdx.result.IMdxCellSetAxis.IMdxCellSetAxisIterator#next()
	 */
	@Override
	public ITuple next() {
		return underlying.getTuple(++pos);
	}

	/**
	 * @see com.syvirel.pivot.mdx.result.IMdxCellSetAxis.IMdxCellSetAxisIterator#reset()
	 */
	@Override
	public void reset() {
		// -1 means before the first tuple, so the first next() reads index 0.
		pos = -1;
	}

}
