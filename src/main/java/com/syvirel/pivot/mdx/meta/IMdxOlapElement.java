package com.syvirel.pivot.mdx.meta;

/**
 * A named element of the MDX cube meta model (cube, dimension, hierarchy, level, member, named set...).
 */
public interface IMdxOlapElement {

	/**
	 * @return the name of the element
	 */
	String getName();

	/**
	 * Appends the quoted name of this element (e.g. <code>[name]</code>) to a builder.
	 *
	 * @param sb the builder to append to
	 * @return the given builder
	 */
	StringBuilder appendQuotedName(StringBuilder sb);

}
