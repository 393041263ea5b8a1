package com.syvirel.pivot.mdx.statement;

import com.syvirel.pivot.mdx.IExpressionVisitor;
import com.syvirel.pivot.mdx.MdxException;

/**
 * A node of an MDX expression tree.
 */
public interface IExpression {

	/**
	 * @return the type of the expression
	 */
	Type getType();

	/**
	 * Accepts a visitor: calls the visit method of the visitor that matches this node.
	 * @param visitor the visitor
	 * @param <R> the visit result type
	 * @return the visit result
	 * @throws MdxException if the visit fails
	 */
	<R> R accept(IExpressionVisitor<R> visitor) throws MdxException;

	/**
	 * @return the MDX text of the expression
	 */
	String toMdx();

}
