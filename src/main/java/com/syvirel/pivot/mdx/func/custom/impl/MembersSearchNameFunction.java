/*
 * Searches a hierarchy for members whose name matches a pattern. It registers one definition,
 * which passes the hierarchy, pattern, result limit and case-insensitivity flag straight to the
 * cube's name-pattern lookup.
 */
package com.syvirel.pivot.mdx.func.custom.impl;

import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxPivotMember;

import java.util.List;

/**
 * <p>
 * Main function for members search based on name matching.
 * <p>
 * 
 */
public class MembersSearchNameFunction extends AMembersSearchFunction {

	private static final long serialVersionUID = -5440072547747828227L;

	/**
	 * Constructor
	 */
	public MembersSearchNameFunction() {
		super("MembersNameSearch");

		registerDefinition(new MembersNameSearchFunctionDefinition());
	}

	/**
	 * Function definition for members name matching search.
	 */
	protected static class MembersNameSearchFunctionDefinition
			extends AMembersSearchFunctionDefinition {

		/**
		 * Constructor
		 */
		public MembersNameSearchFunctionDefinition() {
			super("MembersNameSearch");
		}

		@Override
		public List<IMdxPivotMember> search(
				IMdxHierarchy hierarchy,
				String pattern,
				int limit,
				boolean caseInsensitive) {
			// The cube decides which members match, their order and how the limit applies; nothing
			// is filtered here.
			return hierarchy.getCube().retrieveMembersUsingNamePattern(hierarchy, pattern, limit, caseInsensitive);
		}

	}

}
