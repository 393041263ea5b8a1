package com.syvirel.pivot.mdx.statement.impl;

import com.syvirel.pivot.mdx.statement.IAxisSpecification;
import com.syvirel.pivot.mdx.statement.IFromClause;
import com.syvirel.pivot.mdx.statement.ISubSelect;

import java.util.List;

/**
 * Standard implementation of {@link ISubSelect}
 */
public class SubSelect  extends SelectBase implements ISubSelect {

	// -------------------------------------------------------------------------
	// Attributes
	// -------------------------------------------------------------------------

	/** Non visual flag */
	protected final boolean nonVisual;

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	/**
	 * Standard Constructor.
	 * @param nonVisual flag
	 * @param axisSpecification Axis specifications of the query (may be <code>null</code>)
	 * @param slicerAxis Slicer specifications (may be <code>null</code>)
	 * @param fromClause Target cube of the query (Table)
	 */
	public SubSelect(boolean nonVisual, List<IAxisSpecification> axisSpecification, IAxisSpecification slicerAxis, IFromClause fromClause) {
		// Axes are sorted and stored by SelectBase exactly as for a top-level select.
		super(axisSpecification, slicerAxis, fromClause);
		this.nonVisual = nonVisual;
	}

	// -------------------------------------------------------------------------
	// Accessors
	// -------------------------------------------------------------------------

	@Override
	public boolean getIsNonVisual() {
		return nonVisual;
	}

	/**
	 * Prints in a string a valid MDX query.
	 * @return the string representation of this query
	 */
	@Override
	public String toMdx() {

		// The prefix goes before the parentheses added by SelectBase, giving "NON VISUAL (SELECT
		// ... FROM ...)".
		if(nonVisual) {
			return "NON VISUAL " + super.toMdx();
		}
		else {
			return super.toMdx();
		}
	}

}
