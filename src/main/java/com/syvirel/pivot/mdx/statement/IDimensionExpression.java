package com.syvirel.pivot.mdx.statement;

import com.syvirel.pivot.mdx.meta.IMdxDimension;

/**
 * An expression resolved to a dimension of the cube.
 *
 * @param <T> type of the dimension
 */
public interface IDimensionExpression<T extends IMdxDimension> extends IOlapElementExpression<T> {

	/**
	 * Narrowed so callers get the dimension as T without casting.
	 */
	@Override
	T getOlapElement();

}
