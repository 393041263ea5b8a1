/*
 * Searches a hierarchy for members whose caption matches a pattern. It registers one definition,
 * which passes the hierarchy, pattern, result limit and case-insensitivity flag straight to the
 * cube's caption-pattern lookup.
 */
package com.syvirel.pivot.mdx.func.custom.impl;

import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxPivotMember;

import java.util.List;

/**
 * <p>
 * Main function for members search based on caption matching.
 * <p>
 * 
 */
public class MembersSearchCaptionFunction extends AMembersSearchFunction {

	private static final long serialVersionUID = -2535851084790422490L;

	/**
	 * Constructor
	 */
	public MembersSearchCaptionFunction() {
		super("MembersCaptionSearch");

		registerDefinition(new MembersNameSearchFunctionDefinition());
	}

	/**
	 * Function definition for members caption matching search.
	 */
	protected static class MembersNameSearchFunctionDefinition
			extends AMembersSearchFunctionDefinition {

		/**
		 * Constructor
		 */
		public MembersNameSearchFunctionDefinition() {
			super("MembersCaptionSearch");
		}

		@Override
		public List<IMdxPivotMember> search(
				IMdxHierarchy hierarchy,
				String pattern,
				int limit,
				boolean caseInsensitive) {
			// The cube decides which members match, their order and how the limit applies; nothing
			// is filtered here.
			return hierarchy.getCube().retrieveMembersUsingCaptionPattern(hierarchy, pattern, limit, caseInsensitive);
		}

	}

}
