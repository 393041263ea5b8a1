package com.syvirel.pivot.mdx.statement;

import java.util.List;

/**
 * A CASE expression: simple (with a match expression) or searched (without one).
 */
public interface ICaseExpression extends IExpression {

	/**
	 * @return the expression compared with each WHEN, or <code>null</code> for a searched CASE
	 */
	IExpression getMatch();

	/**
	 * @return the WHEN clauses, may be <code>null</code>
	 */
	List<IWhenClause> getWhens();

	/**
	 * @return the ELSE expression, or <code>null</code>
	 */
	IExpression getElse();

}
