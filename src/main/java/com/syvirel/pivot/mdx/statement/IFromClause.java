package com.syvirel.pivot.mdx.statement;

/**
 * The FROM clause: a cube or a sub-select.
 */
public interface IFromClause {

	/**
	 * @return the name of the cube (through the sub-selects)
	 */
	String getCube();

	/**
	 * @return the sub-select, or <code>null</code> when the clause names a cube
	 */
	ISubSelect getSubSelect();

	/**
	 * @return the MDX text of the clause
	 */
	String toMdx();

}
