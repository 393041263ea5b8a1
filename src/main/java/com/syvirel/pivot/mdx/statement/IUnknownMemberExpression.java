package com.syvirel.pivot.mdx.statement;

import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxLevel;

/**
 * A member that is not in the cube, but whose level is known.
 */
public interface IUnknownMemberExpression extends IMemberExpression<IMdxFixedMember> {

	/**
	 * @return the level the member would belong to
	 */
	IMdxLevel getLevel();

}
