package com.syvirel.pivot.mdx.meta;

import com.syvirel.biz.pivot.cube.hierarchy.IMember;

/**
 * A fixed member backed by a member of the underlying cube.
 */
public interface IMdxPivotMember extends IMdxFixedMember {

	/**
	 * @return the underlying member
	 */
	IMember getActivePivotMember();

	/**
	 * Narrowed return type: the parent of a pivot member is a pivot member.
	 */
	@Override
	IMdxPivotMember getParent();

}
