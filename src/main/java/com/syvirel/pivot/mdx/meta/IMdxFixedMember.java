package com.syvirel.pivot.mdx.meta;

/**
 * A member which is not a range: a member of the cube or a calculated member.
 */
public interface IMdxFixedMember extends IMdxMember {

	/**
	 * Narrowed return type: the parent of a fixed member is fixed.
	 */
	@Override
	IMdxFixedMember getParent();

}
