package com.syvirel.pivot.mdx.statement;

/**
 * A constant of the expression tree.
 *
 * @param <T> type of the value
 */
public interface ILiteral<T> extends IExpression {

	/**
	 * @return the value of the literal
	 */
	T getValue();

}
