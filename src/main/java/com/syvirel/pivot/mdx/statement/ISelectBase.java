package com.syvirel.pivot.mdx.statement;

import java.util.List;

/**
 * What a SELECT statement and a sub-select have in common.
 */
public interface ISelectBase {

	/**
	 * @return the FROM clause
	 */
	IFromClause getFromClause();

	/**
	 * @return the axes, sorted by axis index
	 */
	List<IAxisSpecification> getAxes();

	/**
	 * @return the slicer (WHERE) axis, or <code>null</code>
	 */
	IAxisSpecification getSlicerAxis();

	/**
	 * @return the MDX text
	 */
	String toMdx();

}
