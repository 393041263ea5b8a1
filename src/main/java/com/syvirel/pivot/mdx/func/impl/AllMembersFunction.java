package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.func.base.impl.AFunction;

/**
 * 
 * &lt;Dimension&gt;.AllMembers | &lt;Level&gt;.AllMembers
 * <p>
 * Returns the members of the given dimension or level, including calculated
 * members.
 * 
 */
public class AllMembersFunction extends AFunction {

	/** Serial Version UID */
	private static final long serialVersionUID = 8563573506707790071L;

	/**
	 * Constructor
	 */
	public AllMembersFunction() {
		// Both overloads reuse the Members definitions under the AllMembers name, and true is
		// passed to each.
		super("AllMembers");
		// Overload Dimension.AllMembers
		registerDefinition(new MembersFunction.DimensionMembers("AllMembers", true));
		// Overload Level.AllMembers
		registerDefinition(new MembersFunction.LevelMembers("AllMembers", true));
	}

}
