package com.syvirel.pivot.mdx.statement;

import com.syvirel.pivot.mdx.meta.IMdxHierarchy;

/**
 * An expression resolved to a hierarchy of the cube.
 *
 * @param <T> type of the hierarchy
 */
public interface IHierarchyExpression<T extends IMdxHierarchy> extends IOlapElementExpression<T> {

	/**
	 * Narrowed so callers get the hierarchy as T without casting.
	 */
	@Override
	T getOlapElement();

}
