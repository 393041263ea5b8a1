package com.syvirel.pivot.mdx.statement;

import java.util.List;

/**
 * A definition whose body is kept as text, named <code>[pivot].[name]</code>.
 */
public interface IStringFormulaSpecification {

	/**
	 * @return the kind of definition
	 */
	IFormulaSpecification.DefinedType getDefinedType();

	/**
	 * @return the id of the pivot (first part of the name)
	 */
	String getPivotId();

	/**
	 * @return the name of the element, without the pivot part
	 */
	List<IIdentifier> getName();

}
