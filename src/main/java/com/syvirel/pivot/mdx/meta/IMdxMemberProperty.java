package com.syvirel.pivot.mdx.meta;

/**
 * A member property (MEMBER_CAPTION, LEVEL_NUMBER...), possibly attached to a dimension, hierarchy or level.
 */
public interface IMdxMemberProperty {

	/**
	 * @return the name of the property
	 */
	String getName();

	/**
	 * @return the dimension the property is attached to, or <code>null</code>
	 */
	IMdxDimension getDimension();

	/**
	 * @return the hierarchy the property is attached to, or <code>null</code>
	 */
	IMdxHierarchy getHierarchy();

	/**
	 * @return the level the property is attached to, or <code>null</code>
	 */
	IMdxLevel getLevel();

	/**
	 * @param member a member
	 * @return the value of the property for that member
	 */
	Object getValue(IMdxMember member);

}
