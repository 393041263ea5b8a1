package com.syvirel.pivot.mdx.statement;

import com.syvirel.pivot.mdx.meta.IMdxLevel;

/**
 * An expression resolved to a level of the cube.
 *
 * @param <T> type of the level
 */
public interface ILevelExpression<T extends IMdxLevel> extends IOlapElementExpression<T> {

	/**
	 * Narrows the element to the level type, so callers get T without a cast.
	 */
	@Override
	T getOlapElement();

}
