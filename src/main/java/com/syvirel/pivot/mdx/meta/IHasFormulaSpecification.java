package com.syvirel.pivot.mdx.meta;

import com.syvirel.pivot.mdx.statement.IFormulaSpecification;

/**
 * An element defined by a formula specification (calculated member or named set).
 */
public interface IHasFormulaSpecification {

	/**
	 * @return the formula specification defining this element
	 */
	IFormulaSpecification getFormulaSpecification();

	/**
	 * Called once the formula specification has been modified (e.g. resolved), so that the element can refresh
	 * what it derives from it.
	 */
	void afterSpecificationModified();

}
