package com.syvirel.pivot.mdx.statement;

/**
 * A <code>WHEN ... THEN ...</code> clause of a CASE expression.
 */
public interface IWhenClause {

	/**
	 * @return the condition (or the value matched)
	 */
	IExpression getWhen();

	/**
	 * @return the result when the clause applies
	 */
	IExpression getThen();

	/**
	 * @return the MDX text of the clause
	 */
	String toMdx();

}
