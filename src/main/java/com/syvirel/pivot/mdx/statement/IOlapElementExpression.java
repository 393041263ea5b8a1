package com.syvirel.pivot.mdx.statement;

import com.syvirel.pivot.mdx.meta.IMdxOlapElement;

/**
 * An expression resolved to an element of the cube (dimension, hierarchy, level or member).
 *
 * @param <T> type of the element
 */
public interface IOlapElementExpression<T extends IMdxOlapElement> extends IExpression {

	/**
	 * @return the element of the cube
	 */
	T getOlapElement();

	/**
	 * @return the identifier the element was resolved from
	 */
	ICompoundIdentifier getId();

}
