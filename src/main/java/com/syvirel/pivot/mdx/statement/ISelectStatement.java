package com.syvirel.pivot.mdx.statement;

import java.util.List;

/**
 * A SELECT statement.
 */
public interface ISelectStatement extends ISelectBase, IStatement {

	/**
	 * @return the formulas of the WITH clause, may be <code>null</code>
	 */
	List<IFormulaSpecification> getWithList();

	/**
	 * @return the names of the CELL PROPERTIES, may be <code>null</code>
	 */
	List<String> getCellProperties();

}
