/*
 * Maps MDX member property names to objects that compute each property's value for an IMdxMember,
 * and holds the caption routine those properties share. A static initializer creates one instance
 * of each nested property class and stores it in an unmodifiable map under its upper-cased name.
 * getProperty upper-cases the caller's name before the lookup, which makes lookups
 * case-insensitive. Each nested class passes one of the name constants to its superclass
 * constructor and overrides _getValue, usually delegating to the member, its hierarchy's cube or
 * the Members helpers. MEMBER_CAPTION and ANCESTOR_CAPTION both go through getCaption, so the
 * caption rules live in one place.
 */
package com.syvirel.pivot.mdx.meta.impl;

import com.syvirel.biz.pivot.cube.formatter.ICubeFormatter;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.format.IFormatter;
import com.syvirel.fwk.util.impl.GenericList;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.meta.IMdxDimension;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxFormulaMember;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.IMdxMemberProperty;
import com.syvirel.pivot.mdx.meta.IMdxRangeMember;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Expose the member properties.
 * 
 * <p>
 * It is recommended to retrieve instances using {@link #getProperty(String)}.
 * 
 * <p>
 * Properties are accessed using {@link IMdxMember#getProperty}
 * 
 */
public class MdxMemberProperties {

	public static final String ANCESTOR_CAPTION = "ANCESTOR_CAPTION";
	public static final String KEY = "KEY";
	public static final String CHILDREN_CARDINALITY = "CHILDREN_CARDINALITY";
	public static final String CUBE_NAME = "CUBE_NAME";
	public static final String DESCRIPTION = "DESCRIPTION";
	public static final String DIMENSION_UNIQUE_NAME = "DIMENSION_UNIQUE_NAME";
	public static final String DISPLAY_INFO = "DISPLAY_INFO";
	public static final String HIERARCHY_UNIQUE_NAME = "HIERARCHY_UNIQUE_NAME";
	/**
	 * The string value differs from the field name: it has no underscore between DATA and MEMBER.
	 */
	public static final String IS_DATA_MEMBER = "IS_DATAMEMBER";
	public static final String LEVEL_NUMBER = "LEVEL_NUMBER";
	public static final String LEVEL_UNIQUE_NAME = "LEVEL_UNIQUE_NAME";
	public static final String MEMBER_CAPTION = "MEMBER_CAPTION";
	/**
	 * Not a real MDX member property but a ActivePivot-specific extension of the member properties.
	 * 
	 */
	public static final String MEMBER_KEY = "MEMBER_KEY";
	public static final String MEMBER_NAME = "MEMBER_NAME";
	public static final String MEMBER_ORDINAL = "MEMBER_ORDINAL";
	public static final String MEMBER_TYPE = "MEMBER_TYPE";
	public static final String MEMBER_VALUE = "MEMBER_VALUE";
	public static final String MEMBER_UNIQUE_NAME = "MEMBER_UNIQUE_NAME";
	public static final String PARENT_COUNT = "PARENT_COUNT";
	public static final String PARENT_LEVEL = "PARENT_LEVEL";
	public static final String PARENT_UNIQUE_NAME = "PARENT_UNIQUE_NAME";

	/** The unmodifiable map of all properties, keyed by upper case name */
	public static final Map<String, IMdxMemberProperty> INSTANCES;

	static {
		// Every entry goes through addUpperCase, so every key is upper case and matches the
		// upper-casing that getProperty applies on lookup. Because the map is wrapped afterwards,
		// INSTANCES can't change once class initialization ends.
		Map<String, IMdxMemberProperty> tmp = new HashMap<String, IMdxMemberProperty>();
		addUpperCase(tmp, new AncestorCaptionProperty());
		addUpperCase(tmp, new ChildrenCardinalityProperty());
		addUpperCase(tmp, new CubeNameProperty());
		addUpperCase(tmp, new DescriptionProperty());
		addUpperCase(tmp, new DimensionUniqueNameProperty());
		addUpperCase(tmp, new DisplayInfoProperty());
		addUpperCase(tmp, new HierarchyUniqueNameProperty());
		addUpperCase(tmp, new IsDataMemberProperty());
		addUpperCase(tmp, new LevelNumberProperty());
		addUpperCase(tmp, new LevelUniqueNameProperty());
		addUpperCase(tmp, new MemberCaptionProperty());
		addUpperCase(tmp, new MemberKeyProperty());
		addUpperCase(tmp, new MemberNameProperty());
		addUpperCase(tmp, new MemberOrdinalProperty());
		addUpperCase(tmp, new MemberTypeProperty());
		addUpperCase(tmp, new MemberUniqueNameProperty());
		addUpperCase(tmp, new MemberValueProperty());
		addUpperCase(tmp, new ParentCountProperty());
		addUpperCase(tmp, new ParentLevelProperty());
		addUpperCase(tmp, new ParentUniqueNameProperty());
		INSTANCES = Collections.unmodifiableMap(tmp);
	}

	/**
	 * Case-insensitive access to a property
	 * 
	 * @param name
	 * @return the property associated with the name, null if it doesn't exist
	 */
	public static IMdxMemberProperty getProperty(String name) {
		// A null name throws NullPointerException from toUpperCase, and an unknown name yields
		// null from the map. For example, "Member_Caption" and "MEMBER_CAPTION" both look up the
		// same key.
		return INSTANCES.get(name.toUpperCase());
	}

	/**
	 * Helper method creating {@link String#toUpperCase() upper case} {@link Map} entries
	 * 
	 * @param tmp
	 * @param prop
	 */
	private static void addUpperCase(Map<String, IMdxMemberProperty> tmp, IMdxMemberProperty prop) {
		// HashMap.put replaces any earlier entry under the same key, so if two properties had
		// names differing only in case, only the one added last would stay registered.
		tmp.put(prop.getName().toUpperCase(), prop);
	}

	/** CUBE_NAME */
	public static class CubeNameProperty extends AMdxMemberProperty {

		private static final long serialVersionUID = -7160852956085203081L;

		public CubeNameProperty() {
			super(CUBE_NAME);
		}

		@Override
		public Object _getValue(final IMdxMember member) {
			// The value is read from the cube reached through the member's hierarchy, so all
			// members of one cube report the same name.
			return member.getHierarchy().getCube().getName();
		}
	}

	/** DESCRIPTION */
	public static class DescriptionProperty extends AMdxMemberProperty {

		private static final long serialVersionUID = 8801458016516086826L;

		public DescriptionProperty() {
			super(DESCRIPTION);
		}

		@Override
		public Object _getValue(final IMdxMember member) {
			String desc = null;
			// Only calculated members are asked for a description, through a cast to
			// IMdxFormulaMember. A member left with a null description gets a generated text:
			// "Description of " followed by its unique name.
			if (member.isCalculated())
				desc = ((IMdxFormulaMember) member).getDescription();
			return (null == desc) ? "Description of " + Members.uniqueName(member) : desc;
		}
	}

	/** DIMENSION_UNIQUE_NAME */
	public static class DimensionUniqueNameProperty extends AMdxMemberProperty {

		private static final long serialVersionUID = 8801458016516086826L;

		public DimensionUniqueNameProperty() {
			super(DIMENSION_UNIQUE_NAME);
		}

		@Override
		public Object _getValue(final IMdxMember member) {
			return Members.dimensionUniqueName(member);
		}
	}

	/**
	 * DISPLAY_INFO. Retrieving its value is not supported.
	 * 
	 */
	public static class DisplayInfoProperty extends AMdxMemberProperty {

		private static final long serialVersionUID = -1592400160445726346L;

		public DisplayInfoProperty() {
			super(DISPLAY_INFO);
		}

		/**
		 * Not supported.
		 * 
		 * @throws IllegalStateException
		 */
		@Override
		public Object getValue(IMdxMember member) throws IllegalStateException {
			// Both this public getValue and _getValue throw, so neither entry point returns a
			// value, whatever the superclass's getValue would otherwise do.
			throw new IllegalStateException();
		}

		@Override
		protected Object _getValue(IMdxMember member) {
			throw new IllegalStateException();
		}
	}

	/** HIERARCHY_UNIQUE_NAME */
	public static class HierarchyUniqueNameProperty extends AMdxMemberProperty {

		private static final long serialVersionUID = 8217316224560326589L;

		public HierarchyUniqueNameProperty() {
			super(HIERARCHY_UNIQUE_NAME);
		}

		@Override
		public Object _getValue(final IMdxMember member) {
			return Members.hierarchyUniqueName(member);
		}
	}

	/** IS_DATAMEMBER */
	public static class IsDataMemberProperty extends AMdxMemberProperty {

		private static final long serialVersionUID = 8217316224560326589L;

		public IsDataMemberProperty() {
			super(IS_DATA_MEMBER);
		}

		@Override
		public Object _getValue(final IMdxMember member) {
			// The member is cast to IMdxFixedMember before the cube is asked. Range members are
			// handled by the static isDataMember below.
			return member.getHierarchy().getCube().isDataMember((IMdxFixedMember) member);
		}

		/**
		 * @return <code>true</code> if the given {@link IMdxRangeMember} is a data member,
		 * <code>false</code> if it is not, <code>null</code> if it cannot be decided
		 */
		public static Boolean isDataMember(IMdxRangeMember member) {
			// Measures are never data members; for anything else the discriminator decides. A
			// collection holding only the _DATAMEMBER_ marker gives TRUE. A collection holding the
			// marker alongside other values gives null, meaning it can't be decided. A collection
			// without the marker gives FALSE. A single null value gives null, and any other single
			// value gives whether it equals the marker. For example, ["_DATAMEMBER_", "x"] yields
			// null.
			if (Members.isMeasure(member)) {
				return Boolean.FALSE;
			} else {
				Object discriminator = member.getDiscriminator();
				// Looks for a DATA_MEMBER
				if (discriminator instanceof Collection) {
					Collection<?> collection = (Collection<?>) member.getDiscriminator();
					if (collection.contains("_DATAMEMBER_")) {
						return collection.size() == 1 ? Boolean.TRUE : null;
					} else {
						return Boolean.FALSE;
					}
				}
				else {
					return null == discriminator ? null : "_DATAMEMBER_".equals(discriminator);
				}

			}
		}
	}

	/** LEVEL_UNIQUE_NAME */
	public static class LevelUniqueNameProperty extends AMdxMemberProperty {

		private static final long serialVersionUID = 748870922673559468L;

		public LevelUniqueNameProperty() {
			super(LEVEL_UNIQUE_NAME);
		}

		@Override
		public Object _getValue(final IMdxMember member) {
			return Members.levelUniqueName(member);
		}
	}

	/** LEVEL_NUMBER */
	public static class LevelNumberProperty extends AMdxMemberProperty {

		private static final long serialVersionUID = 2428654402304600066L;

		public LevelNumberProperty() {
			super(LEVEL_NUMBER);
		}

		@Override
		public Object _getValue(final IMdxMember member) {
			// The value is the level's ordinal. When the level is an MdxLevel, that ordinal is 0
			// for the measure hierarchy, whatever its level info holds.
			return member.getLevel().getOrdinal();
		}
	}

	/** MEMBER_KEY, not an MDX property */
	public static class MemberKeyProperty extends AMdxMemberProperty {

		private static final long serialVersionUID = -6924603060954205571L;

		public MemberKeyProperty() {
			super(MEMBER_KEY);
		}

		@Override
		public Object _getValue(final IMdxMember member) {
			return Members.key(member);
		}
	}

	/** MEMBER_UNIQUE_NAME */
	public static class MemberUniqueNameProperty extends AMdxMemberProperty {

		private static final long serialVersionUID = 4868437650290346977L;

		public MemberUniqueNameProperty() {
			super(MEMBER_UNIQUE_NAME);
		}

		@Override
		public Object _getValue(final IMdxMember member) {
			return Members.uniqueName(member);
		}
	}

	/** MEMBER_TYPE */
	public static class MemberTypeProperty extends AMdxMemberProperty {

		private static final long serialVersionUID = 3651632337614642031L;

		public MemberTypeProperty() {
			super(MEMBER_TYPE);
		}

		@Override
		public Object _getValue(final IMdxMember member) {
			// The checks run in order, so a calculated measure reports 4, not 3. A non-calculated
			// member reports 3 if it is a measure, 2 if it is an all member, and 1 otherwise.
			if (member.isCalculated()) {
				return 4;
			} else {
				if (Members.isMeasure(member)) {
					return 3;
				} else if (Members.isAll(member)) {
					return 2;
				} else {
					return 1;
				}
			}
		}
	}

	/** MEMBER_NAME */
	public static class MemberNameProperty extends AMdxMemberProperty {

		private static final long serialVersionUID = 6991545280318769501L;

		public MemberNameProperty() {
			super(MEMBER_NAME);
		}

		@Override
		public Object _getValue(final IMdxMember member) {
			return member.getName();
		}
	}

	/** MEMBER_ORDINAL */
	public static class MemberOrdinalProperty extends AMdxMemberProperty {

		private static final long serialVersionUID = -319738386587128052L;

		public MemberOrdinalProperty() {
			super(MEMBER_ORDINAL);
		}

		@Override
		public Object _getValue(final IMdxMember member) {
			// The value is 0 for every member.
			return 0;
		}
	}

	/** MEMBER_VALUE */
	public static class MemberValueProperty extends AMdxMemberProperty {

		private static final long serialVersionUID = 6991545280318769501L;

		public MemberValueProperty() {
			super(MEMBER_VALUE);
		}

		@Override
		public Object _getValue(final IMdxMember member) {
			// The raw discriminator is returned unformatted, unlike MEMBER_CAPTION, which passes
			// it through the level's caption formatter.
			return member.getDiscriminator();
		}
	}

	/** MEMBER_CAPTION */
	public static class MemberCaptionProperty extends AMdxMemberProperty {
		
		private static final long serialVersionUID = 6991545280318769501L;

		public MemberCaptionProperty() {
			super(MEMBER_CAPTION);
		}

		@Override
		public Object _getValue(final IMdxMember member) {
			// This shares getCaption with ANCESTOR_CAPTION, so both properties give the same
			// caption for the same member.
			return getCaption(member);
		}
		
		@Override
		public boolean isDataMemberAware() {
			return true;
		}
		
	}
	
	/** ANCESTOR_CAPTION */
	public static class AncestorCaptionProperty extends AMdxMemberProperty {
		
		private static final long serialVersionUID = 6991545280318769501L;

		public AncestorCaptionProperty() {
			super(ANCESTOR_CAPTION);
		}

		@Override
		public Object _getValue(final IMdxMember member) {
			// One caption is built per ancestor, filling the array from its end while walking up
			// the parents. Index 0 ends up holding the topmost ancestor and the last index the
			// direct parent. For example, a member at depth 3 gets a 2-slot array: i=1 takes the
			// parent's caption and i=0 the grandparent's. A member at depth 1 gets an empty list.
			int memberDepth = member.getDepth();
			String[] ancestorCaptions = new String[memberDepth - 1];
			IMdxMember currMember = member.getParent();
			for (int i = memberDepth - 2; i >= 0; i--) {
				// An ancestor that is a data member takes the caption of the member returned by
				// Members.getDataMemberAncestor instead of its own caption.
				if (Members.isDataMember(currMember)) {
					ancestorCaptions[i] = getCaption(Members.getDataMemberAncestor((IMdxFixedMember)currMember));
				}
				else {
					ancestorCaptions[i] = getCaption(currMember);
				}
				currMember=currMember.getParent();
			}
			
			// The array is wrapped with Arrays.asList and then GenericList, which keeps the order
			// of the slots.
			return new GenericList(Arrays.asList(ancestorCaptions));
		}
	}	

	/**
	 * @param member
	 * @return the caption of the given member.
	 */
	public static String getCaption(final IMdxMember member) {
		// The caption is set in three steps. First, a calculated member that is not a measure
		// takes the cube formatter's caption, built from its dimension, hierarchy, level and
		// member names. Second, any other member takes its own name when its level has no caption
		// formatter, or otherwise the formatter's output for its discriminator; a null output
		// throws QuartetRuntimeException naming the formatter and the member. Last, a calculated
		// member whose caption is still null, or equals its name, falls back to the formula
		// member's own caption.
		String caption = null;
		IMdxLevel level = member.getLevel();
		if (member.isCalculated() && !Members.isMeasure(member)) {
			IMdxHierarchy hier = level.getHierarchy();
			IMdxDimension dim = hier.getDimension();
			ICubeFormatter cubeFormatter = hier.getCube().getCubeFormatter();
			caption = cubeFormatter.getCalculatedMemberCaption(dim.getName(), hier.getName(), level.getName(), member.getName());
		} else {
			IFormatter formatter = level.getCaptionFormatter();
			if (null == formatter) {
				caption = member.getName();
			} else {
				caption = formatter.format(member.getDiscriminator());
				if (null == caption) {
					throw new QuartetRuntimeException("The formatter " + formatter.getClass().getName()
							+ " returned null for the member " + Members.uniqueName(member));
				}
			}
		}

		// Else if member is formula member, caption is found in the formula member
		// We use the caption of the IMdxFormulaMember only if no caption was computed,
		// or if the computed caption is the member name
		if (member.isCalculated() && (caption == null || member.getName().equals(caption))) {
			// For example, a calculated measure named Margin on a level without a formatter first
			// gets "Margin". That equals its name, so the formula member's caption replaces it.
			caption = ((IMdxFormulaMember) member).getCaption();
		}

		return caption;
	}

	/**
	 * CHILDREN_CARDINALITY
	 * 
	 */
	public static class ChildrenCardinalityProperty extends AMdxMemberProperty {

		private static final long serialVersionUID = -1735638628783355484L;

		public ChildrenCardinalityProperty() {
			super(CHILDREN_CARDINALITY);
		}

		@Override
		public Object _getValue(final IMdxMember member) {
			// Counting the children is left to the cube.
			return member.getHierarchy().getCube().getChildrenCount(member);
		}
	}

	/**
	 * Property PARENT_LEVEL
	 * 
	 */
	public static class ParentLevelProperty extends AMdxMemberProperty {

		private static final long serialVersionUID = 8736862093367278587L;

		public ParentLevelProperty() {
			super(PARENT_LEVEL);
		}

		@Override
		public Object _getValue(final IMdxMember member) {
			// A member without a parent reports 0, the same value as a member whose parent's level
			// has ordinal 0, so a 0 alone doesn't tell the two cases apart.
			if (member.getParent() == null) {
				return 0;
			}
			return member.getParent().getLevel().getOrdinal();
		}
	}

	/**
	 * PARENT_UNIQUE_NAME
	 * <p>
	 * Returns <code>null</code> for members without a parent.
	 * 
	 */
	public static class ParentUniqueNameProperty extends AMdxMemberProperty {

		private static final long serialVersionUID = -8622416106551473713L;

		public ParentUniqueNameProperty() {
			super(PARENT_UNIQUE_NAME);
		}

		@Override
		public Object _getValue(final IMdxMember member) {
			// The null check runs first, so Members.parentUniqueName is only called for members
			// that have a parent.
			if (member.getParent() == null) {
				return null;
			}
			return Members.parentUniqueName(member);
		}
	}

	/**
	 * PARENT_COUNT
	 * 
	 */
	public static class ParentCountProperty extends AMdxMemberProperty {

		private static final long serialVersionUID = 3043878556036042843L;

		public ParentCountProperty() {
			super(PARENT_COUNT);
		}

		@Override
		public Object _getValue(final IMdxMember member) {
			// The count is 0 for a member without a parent and 1 for any other member.
			if (member.getParent() == null) {
				return 0;
			}
			return 1;
		}
	}
}
