package com.syvirel.pivot.mdx.meta;

/**
 * Finds the pivot members from their discriminators, in a given version of the cube.
 */
public interface IMdxPivotMemberDecoder {

	/**
	 * @param ordinal ordinal of the hierarchy
	 * @param discriminator discriminator of a member of the first level
	 * @return the member, or <code>null</code> if not found
	 */
	IMdxPivotMember lookupPivotMember(int ordinal, Object discriminator);

	/**
	 * @param parent parent member
	 * @param discriminator discriminator of the child
	 * @return the child member, or <code>null</code> if not found
	 */
	IMdxPivotMember lookupPivotMember(IMdxPivotMember parent, Object discriminator);

	/**
	 * @param name name of the measure
	 * @return the measure member, or <code>null</code> if not found
	 */
	IMdxFixedMember lookupMeasure(String name);

}
