package com.syvirel.pivot.mdx.statement;

import java.util.List;

/**
 * A DRILLTHROUGH statement.
 */
public interface IDrillthroughStatement extends IStatement {

	/**
	 * @return MAXROWS, or <code>null</code>
	 */
	Integer getMaxRows();

	/**
	 * @return FIRSTROW, or <code>null</code>
	 */
	Integer getFirstRow();

	/**
	 * @return the select statement
	 */
	ISelectStatement getSelect();

	/**
	 * @return the RETURN columns, or <code>null</code> without RETURN clause
	 */
	List<IReturnColumn> getReturns();

}
