package com.syvirel.biz.pivot;

/**
 * A location in a cube: for each hierarchy (the measures left out), the path of a member from the
 * top level down to the depth of the location on that hierarchy. A <code>null</code> coordinate is
 * a wildcard that stands for all the members at its level; a collection of discriminators stands
 * for those members.
 */
public interface ILocation {

	/**
	 * @return the number of hierarchies of the location
	 */
	int getHierarchyCount();

	/**
	 * @param hierarchyIndex the index of a hierarchy of the location
	 * @return the number of coordinates of the location on that hierarchy
	 */
	int getLevelDepth(int hierarchyIndex);

	/**
	 * @param hierarchyIndex the index of a hierarchy of the location
	 * @param levelIndex the index of a level, below {@link #getLevelDepth(int)}
	 * @return the coordinate at that place, <code>null</code> for a wildcard
	 */
	Object getCoordinate(int hierarchyIndex, int levelIndex);

	/**
	 * @return a copy of the coordinates: one array per hierarchy
	 */
	Object[][] arrayCopy();

	/**
	 * @return <code>true</code> if the location has at least one wildcard or collection coordinate
	 */
	boolean isRange();

	/**
	 * @param pattern for each coordinate of the location, <code>true</code> if that coordinate is
	 *        free in the pattern
	 * @return the pattern made of this location with the flagged coordinates left free
	 */
	ILocationPattern createPattern(boolean[][] pattern);

	/**
	 * @return the pattern made of this location with its wildcard coordinates left free
	 */
	ILocationPattern createWildCardPattern();

}
