package com.syvirel.pivot.mdx.statement;

/**
 * A column of the RETURN clause of a DRILLTHROUGH statement.
 */
public interface IReturnColumn {

	/**
	 * @return the MDX text of the column
	 */
	String toMdx();

}
