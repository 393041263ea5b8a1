package com.syvirel.pivot.mdx.meta;

import com.syvirel.pivot.mdx.statement.IExpression;

/**
 * A named set, defined by a formula.
 */
public interface IMdxNamedSet extends IMdxOlapElement, IHasFormulaSpecification {

	/**
	 * @return the expression of the set
	 */
	IExpression getExpression();

}
