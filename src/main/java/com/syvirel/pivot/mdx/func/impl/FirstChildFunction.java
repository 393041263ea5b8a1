package com.syvirel.pivot.mdx.func.impl;

/**
 * Returns the first child member of a given member
 * <code>FirstChild(<Member>)</code>
 */
public class FirstChildFunction extends NthChildFunction {

	private static final long serialVersionUID = -4334986861503753491L;

	/**
	 * Constructor
	 */
	public FirstChildFunction() {
		// Index 0 gives the first child.
		super("FirstChild", 0);
	}
}
