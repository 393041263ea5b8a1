package com.syvirel.pivot.mdx.statement.impl;

import com.syvirel.pivot.mdx.statement.IAxisName;
import com.syvirel.pivot.mdx.statement.IAxisSpecification;
import com.syvirel.pivot.mdx.statement.IFromClause;
import com.syvirel.pivot.mdx.statement.ISelectBase;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Standard implementation of {@link ISelectBase}.
 */
public abstract class SelectBase implements ISelectBase {

	/** Singleton instance */
	private static final AxisSpecificationComparator AXIS_COMPARATOR = new AxisSpecificationComparator();

	/** Table target */
	protected final IFromClause fromClause;
	/** Axes specifications */
	protected final List<IAxisSpecification> axes;
	/** Slicer axis specification */
	protected final IAxisSpecification slicerAxis;

	/**
	 * Constructor.
	 * @param axisSpecification Axes specifications
	 * @param slicerAxis Slicer axis specification
	 * @param fromClause Table target
	 */
	public SelectBase(List<IAxisSpecification> axisSpecification, IAxisSpecification slicerAxis, IFromClause fromClause) {
		// Null axes become an immutable empty list. Otherwise the caller's list is kept and sorted
		// in place, so it must be mutable, and the caller sees the new order.
		super();
		this.fromClause = fromClause;

		if(null == axisSpecification) {
			axes = Collections.emptyList();
		}
		else {
			this.axes = axisSpecification;
			// Sorts by IAxisName.COMPARATOR, so getAxes() returns the axes in that order rather
			// than the order they were given.
			Collections.sort(this.axes,AXIS_COMPARATOR);
		}

		this.slicerAxis = slicerAxis;
	}

	/* (non-Javadoc)
	 * @see com.syvirel.pivot.mdx.statement.ISelectBase#getFromClause()
	 */
	@Override
	public IFromClause getFromClause() {
		return fromClause;
	}

	/* (non-Javadoc)
	 * @see com.syvirel.pivot.mdx.statement.ISelectBase#getAxes()
	 */
	@Override
	public List<IAxisSpecification> getAxes() {
		return axes;
	}

	/* (non-Javadoc)
	 * @see com.syvirel.pivot.mdx.statement.ISelectBase#getSlicerAxis()
	 */
	@Override
	public IAxisSpecification getSlicerAxis() {
		return slicerAxis;
	}

	/**
	 * Prints in a string a valid MDX query.
	 * @return the string representation of this query
	 */
	public String toMdx() {

		StringBuilder sb = new StringBuilder();

		// Sub-selects are printed in parentheses with no CELL PROPERTIES clause, since null is
		// passed for the cell properties.
		sb.append("(");
		sb.append(SelectStatement.toMdx(this.axes, this.fromClause, this.slicerAxis, null));
		sb.append(")");

		return sb.toString();
	}

	@Override
	public String toString() {
		return toMdx();
	}

	// -------------------------------------------------------------------------
	// Internal usage
	// -------------------------------------------------------------------------

	/**
	 * Comparator for axis specification sorting by increasing index.
	 */
	protected static class AxisSpecificationComparator implements Comparator<IAxisSpecification> {
		@Override
		public int compare(IAxisSpecification o1, IAxisSpecification o2) {
			// Compares only the axis names. Two specifications on the same axis compare as equal
			// and keep their relative order.
			return IAxisName.COMPARATOR.compare(o1.getAxisName(), o2.getAxisName());
		}
	}

}
