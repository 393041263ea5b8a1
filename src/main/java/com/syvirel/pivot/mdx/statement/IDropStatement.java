package com.syvirel.pivot.mdx.statement;

/**
 * A DROP statement of a session member, set or KPI.
 */
public interface IDropStatement extends IStatement {

	/**
	 * @return the name of the cube
	 */
	String getCubeName();

	/**
	 * @return the unique name of the dropped element
	 */
	String getElementName();

	/**
	 * @return the kind of element dropped
	 */
	IFormulaSpecification.DefinedType getDropType();

}
