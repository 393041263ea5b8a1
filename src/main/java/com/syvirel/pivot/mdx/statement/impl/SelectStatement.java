package com.syvirel.pivot.mdx.statement.impl;

import com.syvirel.pivot.mdx.statement.IAxisSpecification;
import com.syvirel.pivot.mdx.statement.IFormulaSpecification;
import com.syvirel.pivot.mdx.statement.IFromClause;
import com.syvirel.pivot.mdx.statement.ISelectStatement;
import com.syvirel.pivot.mdx.statement.IStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The standard implementation of {@link ISelectStatement}
 */
public class SelectStatement extends SelectBase implements ISelectStatement {

	// -------------------------------------------------------------------------
	// Attributes
	// -------------------------------------------------------------------------

	/** Formulas to apply */
	protected final List<IFormulaSpecification> formulas;

	/** Cell property identifiers */
	protected final List<String> cellProps;

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	/**
	 * Standard Constructor.
	 *
	 * @param formulaSpecification
	 *            Formulas to apply on the query.
	 * @param axisSpecification
	 *            Axis specifications of the query (may be <code>null</code>)
	 * @param slicerAxis
	 *            Slicer specifications (may be <code>null</code>)
	 * @param fromClause
	 *            Target cube of the query (Table)
	 * @param cellProps
	 *            Name of the cell properties.
	 */
	public SelectStatement(
			List<IFormulaSpecification> formulaSpecification,
			List<IAxisSpecification> axisSpecification,
			IAxisSpecification slicerAxis,
			IFromClause fromClause,
			List<String> cellProps) {

		// The formula and cell property lists are stored as given and may be null. toMdx() then
		// omits the matching clause.
		super(axisSpecification, slicerAxis, fromClause);
		this.formulas = formulaSpecification;
		this.cellProps = cellProps;
	}

	// -------------------------------------------------------------------------
	// Accessors
	// -------------------------------------------------------------------------

	public IStatement.StatementType getType() {
		return IStatement.StatementType.SELECT;
	}

	@Override
	public List<IFormulaSpecification> getWithList() {
		return formulas;
	}

	@Override
	public List<String> getCellProperties() {
		return cellProps;
	}

	/**
	 * Prints in a string a valid MDX query.
	 * @return the string representation of this query
	 */
	@Override
	public String toMdx() {

		final String sep = System.lineSeparator();

		StringBuilder sb = new StringBuilder();

		// WITH
		if (null != this.formulas && !this.formulas.isEmpty()) {
			// WITH is printed only when there is at least one formula, each formula on its own
			// line.
			sb.append("WITH");

			for (IFormulaSpecification fSpec : this.formulas) {
				sb.append(sep).append(" ").append(fSpec.toMdx());
			}

			// Ends the WITH block with a line break and a space, so SELECT starts on a new line.
			sb.append(sep).append(" ");
		}

		// SELECT + FROM + WHERE + CELL PROPERTIES
		// Factored in a second function: reused in sub-queries
		sb.append(toMdx(this.axes, this.fromClause, this.slicerAxis, this.cellProps));

		return sb.toString();
	}

	/**
	 * Common MDX printing (shared with "sub-queries")
	 * @param axes Axes specifications
	 * @param fromClause Table target
	 * @param slicerAxis Slicer axis specification
	 * @param cellProps Cell property names
	 * @return the string representation of this statement
	 */
	public static String toMdx(List<IAxisSpecification> axes, IFromClause fromClause, IAxisSpecification slicerAxis, List<String> cellProps) {

		final String sep = System.lineSeparator();

		StringBuilder sb = new StringBuilder();

		// SELECT
		sb.append("SELECT");
		// With null or empty axes the output is a bare "SELECT" followed by FROM.
		if(null != axes && !axes.isEmpty()) {
			// Works on a sorted copy, so the caller's list keeps its order.
			for (IAxisSpecification aSpec : sortAxes(axes)) {
				sb.append(sep).append(" ") 
					.append(aSpec.toMdx());
				// A comma follows every axis, and the last one is deleted after the loop. Example
				// for two axes: "SELECT\n a,\n b".
				sb.append(',');
			}
			// Delete last comma
			sb.deleteCharAt(sb.length() - 1);
		}

		// FROM
		sb.append(sep).append(" FROM ").append(fromClause.toMdx());

		// WHERE
		if (slicerAxis != null) {
			// fromClause is dereferenced unconditionally above and must be non-null. The slicer is
			// optional and yields a WHERE clause only when present.
			sb.append(sep).append(" WHERE ").append(slicerAxis.toMdx());
		}
		// CELL PROPERTIES
		if(cellProps != null && !cellProps.isEmpty()) {
			// Properties are joined with commas and no spaces, for example " CELL PROPERTIES
			// VALUE,FORMATTED_VALUE".
			sb.append(sep).append(" CELL PROPERTIES ");
			for (String cellProp : cellProps) {
				sb.append(cellProp);
				sb.append(',');
			}
			// Delete last comma
			sb.deleteCharAt(sb.length() - 1);
		}

		return sb.toString();
	}

	/**
	 * Copies the axes sorted by increasing axis index.
	 * @param axes Axes specifications
	 * @return a new sorted list
	 */
	protected static List<IAxisSpecification> sortAxes(List<IAxisSpecification> axes){
		// Copies the list first, so sorting never reorders the argument.
		List<IAxisSpecification> newAxes = new ArrayList<>(axes);
		Collections.sort(newAxes, new Comparator<IAxisSpecification>() {
			@Override
			public int compare(IAxisSpecification o1, IAxisSpecification o2) {
				// Orders by the numeric axis index, lowest first.
				return o1.getAxisName().getIndex() - o2.getAxisName().getIndex();
			}
		});
		return newAxes;
	}
	
	@Override
	public String toString() {
		return toMdx();
	}

}
