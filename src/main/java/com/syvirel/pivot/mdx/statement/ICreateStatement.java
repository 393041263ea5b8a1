package com.syvirel.pivot.mdx.statement;

import java.util.List;
import java.util.Map;

/**
 * A CREATE (or UPDATE) statement of a calculated member, named set or KPI.
 */
public interface ICreateStatement extends IStatement {

	/**
	 * @return the name of the cube (first part of the name), or <code>null</code>
	 */
	String getCubeName();

	/**
	 * @return the name of the element, without the cube part
	 */
	List<IIdentifier> getName();

	/**
	 * @return the kind of element defined
	 */
	IFormulaSpecification.DefinedType getDefinedType();

	/**
	 * @return the defining expression
	 */
	IExpression getExpression();

	/**
	 * @return the properties, by name
	 */
	Map<String, IExpression> getPropertiesDefinition();

	/**
	 * @return <code>true</code> if the element is HIDDEN
	 */
	boolean isHidden();

}
