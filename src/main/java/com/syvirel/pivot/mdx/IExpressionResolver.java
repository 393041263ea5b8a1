package com.syvirel.pivot.mdx;

import com.syvirel.pivot.mdx.statement.IExpression;

/**
 * Resolves the identifiers and function calls of parsed expressions into cube elements and
 * function definitions.
 */
public interface IExpressionResolver {

	/**
	 * @return the resolution context
	 */
	IResolveContext getContext();

	/**
	 * @param expression a parsed expression
	 * @return the resolved expression
	 * @throws MdxException if the expression cannot be resolved
	 */
	IExpression resolve(IExpression expression) throws MdxException;

}
