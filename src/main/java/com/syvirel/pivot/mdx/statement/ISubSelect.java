package com.syvirel.pivot.mdx.statement;

/**
 * A sub-select, in the FROM clause of a select.
 */
public interface ISubSelect extends ISelectBase {

	/**
	 * @return <code>true</code> for a NON VISUAL sub-select
	 */
	boolean getIsNonVisual();

}
