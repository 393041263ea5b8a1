package com.syvirel.pivot.mdx.func.impl;

/**
 * Returns the first sibling member of a given member
 * <code>FirstSibling(<Member>)</code>
 */
public class FirstSiblingFunction extends NthAbsoluteSiblingFunction {

	private static final long serialVersionUID = -1278324531166923673L;

	/**
	 * Constructor
	 */
	public FirstSiblingFunction() {
		// Index 0 gives the first sibling.
		super("FirstSibling", 0);
	}
}
