package com.syvirel.pivot.mdx;

import com.syvirel.pivot.mdx.meta.IMdxOlapElement;
import com.syvirel.pivot.mdx.statement.ICompoundIdentifier;
import com.syvirel.pivot.mdx.statement.IExpression;

/**
 * A set expression given an alias in a query (<code>expression AS alias</code>). It is
 * indexed by its name in the cube like the other OLAP elements.
 */
public interface IAliasedSet extends IExpression, IMdxOlapElement, IDefinedSet {

	/**
	 * @return the expression of the set
	 */
	IExpression getExpression();

	/**
	 * @param expression the new expression of the set (after resolution)
	 */
	void setExpression(IExpression expression);

	/**
	 * @return the alias of the set
	 */
	ICompoundIdentifier getIdentifier();

}
