package com.syvirel.pivot.mdx.statement;

import com.syvirel.pivot.mdx.meta.IMdxFixedMember;

/**
 * An expression resolved to a member of the cube.
 *
 * @param <T> type of the member
 */
public interface IMemberExpression<T extends IMdxFixedMember> extends IOlapElementExpression<T> {

	/**
	 * Narrows the element to the member type, so callers get T without a cast.
	 */
	@Override
	T getOlapElement();

}
