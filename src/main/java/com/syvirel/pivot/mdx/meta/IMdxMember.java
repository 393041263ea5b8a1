package com.syvirel.pivot.mdx.meta;

/**
 * A member of an {@link IMdxHierarchy}: a fixed member, a calculated member or a range of members.
 */
public interface IMdxMember extends IMdxOlapElement {

	/**
	 * @return the hierarchy of the member
	 */
	IMdxHierarchy getHierarchy();

	/**
	 * @return the level of the member
	 */
	IMdxLevel getLevel();

	/**
	 * @return the parent of the member, or <code>null</code> if it has none
	 */
	IMdxMember getParent();

	/**
	 * @return the depth of the member in its hierarchy (0 for the ALL member)
	 */
	int getDepth();

	/**
	 * @return the discriminator of the member within its parent (a collection of discriminators for a range)
	 */
	Object getDiscriminator();

	/**
	 * @return <code>true</code> if the member is a calculated member
	 */
	boolean isCalculated();

	/**
	 * @return <code>true</code> if the member is a range of members
	 */
	boolean isRange();

	/**
	 * @return the path of discriminators from the top of the hierarchy to this member
	 */
	Object[] arrayCopy();

	/**
	 * @return a hash code computed on the path of the member only
	 */
	int locationHashCode();

}
