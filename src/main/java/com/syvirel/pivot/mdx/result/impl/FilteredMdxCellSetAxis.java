package com.syvirel.pivot.mdx.result.impl;

import com.selsaren.bitmap.IBitmap;
import com.syvirel.pivot.mdx.eval.set.IRandomAccessSet;
import com.syvirel.pivot.mdx.result.IMdxCellSetAxis;
import com.syvirel.pivot.mdx.statement.IAxisName;

/**
 * Filtered version of the result randomly accessible set
 * 
 */
public class FilteredMdxCellSetAxis extends BasicMdxCellSetAxis {

	/**
	 * Filter
	 */
	protected final IBitmap filterOut;

	/**
	 * Number of items after filtering
	 */
	protected final int size;

	/**
	 * Constructor
	 * @param name
	 * @param set
	 * @param size
	 * @param filterOut
	 */
	public FilteredMdxCellSetAxis(
			IAxisName name,
			IRandomAccessSet set,
			final int size,
			final IBitmap filterOut) {
		super(name, set);
		this.filterOut = filterOut;
		// size is used as given, not counted from the bitmap; it must equal the set size minus the
		// number of filtered positions.
		this.size = size;
	}

	/**
	 * @see com.syvirel.pivot.mdx.result.IMdxCellSetAxis#getTupleCount()
	 */
	@Override
	public int getTupleCount() {
		// Reports the filtered count, while the inherited getDimensionality still describes the
		// whole set.
		return size;
	}

	/**
	 * @see com.syvirel.pivot.mdx.result.IMdxCellSetAxis#iterator()
	 */
	@Override
	public IMdxCellSetAxis.IMdxCellSetAxisIterator iterator() {
		// Each call starts a fresh pass over the filter.
		return new FilteredMdxCellSetAxisIterator(set, filterOut, size);
	}

	/**
	 * Visibility helper to the filter
	 * @param axis
	 * @return
	 */
	public static IBitmap getFilter(final FilteredMdxCellSetAxis axis) {
		return axis.filterOut;
	}

}
