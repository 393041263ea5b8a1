package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.meta.impl.MdxMemberProperties;

/**
 * The intrinsic member properties that {@link PropertiesFunction} rewrites into a call of the
 * function of the same name, and that {@link MembersPropertyFunctions} does not have: the names
 * of the member's level, hierarchy, dimension and cube, its description and its ordinal.
 */
public class MembersNamePropertyFunctions {

	/**
	 * Function to get the unique name of the member's level
	 */
	public static class LevelUniqueNameFunction extends MdxMemberStringPropertyFunctionAdapter {

		/**
		 * Each nested class has its own fixed version, so changing one leaves the others readable.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * Constructor
		 */
		public LevelUniqueNameFunction() {
			// The same constant is given for both arguments, which keeps the function's name equal
			// to the property's, as the rewrite by PropertiesFunction requires.
			super(MdxMemberProperties.LEVEL_UNIQUE_NAME, MdxMemberProperties.LEVEL_UNIQUE_NAME);
		}

	}

	/**
	 * Function to get the unique name of the member's hierarchy
	 */
	public static class HierarchyUniqueNameFunction extends MdxMemberStringPropertyFunctionAdapter {

		private static final long serialVersionUID = 1L;

		/**
		 * Constructor
		 */
		public HierarchyUniqueNameFunction() {
			// Same pairing as the level function: the name and the property must stay the same
			// constant.
			super(MdxMemberProperties.HIERARCHY_UNIQUE_NAME, MdxMemberProperties.HIERARCHY_UNIQUE_NAME);
		}

	}

	/**
	 * Function to get the unique name of the member's dimension
	 */
	public static class DimensionUniqueNameFunction extends MdxMemberStringPropertyFunctionAdapter {

		private static final long serialVersionUID = 1L;

		/**
		 * Constructor
		 */
		public DimensionUniqueNameFunction() {
			super(MdxMemberProperties.DIMENSION_UNIQUE_NAME, MdxMemberProperties.DIMENSION_UNIQUE_NAME);
		}

	}

	/**
	 * Function to get the name of the member's cube
	 */
	public static class CubeNameFunction extends MdxMemberStringPropertyFunctionAdapter {

		private static final long serialVersionUID = 1L;

		/**
		 * Constructor
		 */
		public CubeNameFunction() {
			super(MdxMemberProperties.CUBE_NAME, MdxMemberProperties.CUBE_NAME);
		}

	}

	/**
	 * Function to get the description of the member
	 */
	public static class DescriptionFunction extends MdxMemberStringPropertyFunctionAdapter {

		private static final long serialVersionUID = 1L;

		/**
		 * Constructor
		 */
		public DescriptionFunction() {
			super(MdxMemberProperties.DESCRIPTION, MdxMemberProperties.DESCRIPTION);
		}

	}

	/**
	 * Function to get the ordinal of the member
	 */
	public static class MemberOrdinalFunction extends MdxMemberNumericPropertyFunctionAdapter {

		private static final long serialVersionUID = 1L;

		/**
		 * Constructor
		 */
		public MemberOrdinalFunction() {
			// Uses the numeric adapter, unlike the string properties above, because the ordinal is
			// a number.
			super(MdxMemberProperties.MEMBER_ORDINAL, MdxMemberProperties.MEMBER_ORDINAL);
		}

	}

}
