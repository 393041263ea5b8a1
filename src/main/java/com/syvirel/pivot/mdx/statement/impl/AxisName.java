package com.syvirel.pivot.mdx.statement.impl;

import com.syvirel.pivot.mdx.statement.IAxisName;

/**
 * An axis named by its index only (beyond the named axes COLUMNS ... SECTIONS).
 */
public class AxisName implements IAxisName {

	/** Index of the axis */
	protected final int index;

	/**
	 * Constructor.
	 * @param index index of the axis
	 */
	protected AxisName(int index) {
		this.index = index;
	}

	/**
	 * Gives the axis of an index: one of the named axes for 0 to 4, a numbered axis beyond.
	 * @param index index of the axis
	 * @return the axis name
	 */
	public static IAxisName create(int index) {
		// An index that a Default constant has gives that shared constant. A new AxisName is made
		// only for any other index.
		for (IAxisName.Default axis : IAxisName.Default.values()) {
			if (axis.getIndex() == index) {
				return axis;
			}
		}
		return new AxisName(index);
	}

	@Override
	public int getIndex() {
		return index;
	}

	@Override
	public String getName() {
		return "AXIS(" + index + ")";
	}

	@Override
	public int hashCode() {
		return index;
	}

	@Override
	public boolean equals(Object obj) {
		// An AxisName never equals a Default constant with the same index. So create must return
		// the constant for those indexes, or equal axes would compare unequal.
		return obj instanceof AxisName && ((AxisName) obj).index == index;
	}

	@Override
	public String toString() {
		return getName();
	}

}
