package com.syvirel.biz.pivot.context.subcube;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;

import java.util.List;

/**
 * Context value restricting the part of a cube that the queries see: the granted members of the restricted
 * hierarchies (a granted member grants its descendants), the granted measures, and a global access flag.
 */
public interface ISubCubeProperties extends IContextValue {

	/**
	 * @return whether any access is granted at all
	 */
	boolean isAccessGranted();

	/**
	 * Grants a member (and its descendants) of a hierarchy, which becomes restricted.
	 *
	 * @param dimension the name of the dimension
	 * @param hierarchy the name of the hierarchy
	 * @param memberPath the path of the member, from the top level
	 */
	void grantMembers(String dimension, String hierarchy, List<String> memberPath);

	/**
	 * @param dimension the name of the dimension
	 * @param hierarchy the name of the hierarchy
	 * @return -1 if the hierarchy is not restricted, else the number of its granted members
	 */
	int isHierarchyRestricted(String dimension, String hierarchy);

	/**
	 * @param measure the name of a measure
	 * @return whether the measure is granted
	 */
	boolean isMeasureGranted(String measure);

	/**
	 * @param hierarchies the hierarchies of the cube (the measure hierarchy included), in the order of the cube
	 * @param location a location of the cube
	 * @return 1 if the whole location is granted, 0 if only a part of it is, -1 if none of it is
	 */
	int isLocationGranted(List<? extends IHierarchyInfo> hierarchies, ILocation location);

	/**
	 * @param other another sub cube
	 * @return the sub cube granting what both sub cubes grant
	 */
	ISubCubeProperties intersect(ISubCubeProperties other);

	/**
	 * @param dimension the name of the dimension
	 * @param hierarchy the name of the hierarchy
	 * @return this sub cube without the restriction on that hierarchy
	 */
	ISubCubeProperties removeRestriction(String dimension, String hierarchy);

}
