package com.syvirel.pivot.mdx.func.impl;

/**
 * {@link LastSiblingFunction} is similar to the MDX {@link LastSiblingFunction LastSibling} function.
 * It applies on a {@link Type#MEMBER IMdxMember}.
 * <p>
 * It is a {@link NthAbsoluteSiblingFunction} with {@code n = -1}.
 */
public class LastSiblingFunction extends NthAbsoluteSiblingFunction {

	private static final long serialVersionUID = 1623449755576041196L;

	/**
	 * Constructor
	 */
	public LastSiblingFunction() {
		// All navigation is done by NthAbsoluteSiblingFunction; this class only fixes the function
		// name and n = -1.
		super("LastSibling", -1);
	}

}
