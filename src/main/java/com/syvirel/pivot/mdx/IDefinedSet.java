package com.syvirel.pivot.mdx;

/**
 * A set known under a name in a query: a named set or an aliased set. Functions such as
 * Current or Generate record their iterations over such a set under its name.
 */
public interface IDefinedSet {

	/**
	 * @return the name of the set
	 */
	String getName();

}
