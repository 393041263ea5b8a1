package com.syvirel.pivot.mdx.result.impl;

import com.syvirel.pivot.mdx.result.IMdxCellSetAxis;
import com.syvirel.pivot.mdx.statement.IAxisName;

/**
 * Base implementation of an MDX Cell Set Axis, holding the axis name.
 * <p>
 * An axis contains tuples.
 */
public abstract class MdxCellSetAxis implements IMdxCellSetAxis {

	/** The axis name **/
	protected final IAxisName axisName;

 	/**
	 * Constructor.
	 *
	 * @param axisName the axis name.
	 */
	public MdxCellSetAxis(IAxisName axisName) {
		// The name is fixed at construction; concrete subclasses supply the tuples and the rest of
		// IMdxCellSetAxis.
		this.axisName = axisName;
	}

	@Override
	public IAxisName getName() {
		return axisName;
	}

}
