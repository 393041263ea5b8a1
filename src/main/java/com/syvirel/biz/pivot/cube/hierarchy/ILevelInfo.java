package com.syvirel.biz.pivot.cube.hierarchy;

import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.ordering.IComparator;

import java.util.Map;

/**
 * The description of a level of a hierarchy.
 */
public interface ILevelInfo {

	/**
	 * How a level classifies its members.
	 */
	enum ClassificationType {
		/** The level holds the single member standing for all the members of the hierarchy */
		ALL,
		/** A regular level */
		NO_CLASSIFICATION
	}

	/**
	 * The kinds of levels: regular ones, and the time ones that the time functions look for.
	 */
	enum LevelType {
		/** A level with no particular meaning */
		REGULAR,
		/** A level of time of no given period */
		TIME,
		/** A level of years */
		TIME_YEARS,
		/** A level of quarters */
		TIME_QUARTERS,
		/** A level of months */
		TIME_MONTHS,
		/** A level of weeks */
		TIME_WEEKS,
		/** A level of days */
		TIME_DAYS
	}

	/**
	 * @return the name of the level
	 */
	String getName();

	/**
	 * @return the ordinal of the level in its hierarchy, 0 being the top level
	 */
	int getOrdinal();

	/**
	 * @return the description of the hierarchy of the level
	 */
	IHierarchyInfo getHierarchyInfo();

	/**
	 * @return how the level classifies its members
	 */
	ClassificationType getClassificationType();

	/**
	 * @return the kind of the level
	 */
	LevelType getLevelType();

	/**
	 * @return the comparator that orders the members of the level, <code>null</code> for the
	 *         natural order of their discriminators
	 */
	IComparator<Object> getComparator();

	/**
	 * @return the discriminator of the member standing for unknown values at this level
	 */
	Object getUnknownMemberDiscriminator();

	/**
	 * @return the properties of the members of the level, by name
	 */
	Map<String, IProperty> getMemberProperties();

}
