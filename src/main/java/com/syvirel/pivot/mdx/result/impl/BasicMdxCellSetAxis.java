package com.syvirel.pivot.mdx.result.impl;

import com.syvirel.pivot.mdx.eval.set.IRandomAccessSet;
import com.syvirel.pivot.mdx.meta.IHasDimensionality;
import com.syvirel.pivot.mdx.result.IMdxCellSetAxis;
import com.syvirel.pivot.mdx.statement.IAxisName;

/**
 * An <code>IMdxCellSetAxis</code> based on a {@link IRandomAccessSet}.
 * 
 */
public class BasicMdxCellSetAxis extends MdxCellSetAxis {

	/**
	 * The underlying set
	 */
	protected final IRandomAccessSet set;
	
	/**
	 * Constructor
	 * 
	 * @param name
	 * @param set
	 */
	public BasicMdxCellSetAxis(IAxisName name, IRandomAccessSet set) {
		super(name);
		this.set = set;
	}

	/**
	 * @see com.syvirel.pivot.mdx.result.IMdxCellSetAxis#getDimensionality()
	 */
	@Override
	public IHasDimensionality getDimensionality() {
		// The set is its own dimensionality, so the hierarchies reported here match the tuples the
		// iterator returns.
		return set;
	}

	/**
	 * @see com.syvirel.pivot.mdx.result.IMdxCellSetAxis#getTupleCount()
	 */
	@Override
	public int getTupleCount() {
		return set.size();
	}

	/**
	 * @see com.syvirel.pivot.mdx.result.IMdxCellSetAxis#iterator()
	 */
	@Override
	public IMdxCellSetAxis.IMdxCellSetAxisIterator iterator() {
		// A new iterator on each call, so callers iterating the same axis do not share a position.
		return new BasicMdxCellSetAxisIterator(set);
	}

	/**
	 * Visibility helper to retrieve the underlying set from another package
	 * 
	 * @param axis
	 * @return
	 */
	public static IRandomAccessSet getUnderlyingSet(final BasicMdxCellSetAxis axis) {
		// Static so code in other packages can reach the protected field.
		return axis.set;
	}

}
