package com.syvirel.biz.pivot.cube.hierarchy;

import java.util.List;

/**
 * A hierarchy of a cube, as of one version.
 */
public interface IHierarchy {

	/**
	 * @return the description of the hierarchy
	 */
	IHierarchyInfo getHierarchyInfo();

	/**
	 * @return the ordinal of the hierarchy in its cube, 0 being the measure hierarchy
	 */
	int getOrdinal();

	/**
	 * @return the levels of the hierarchy, from the top one
	 */
	List<? extends ILevel> getLevels();

	/**
	 * @param levelOrdinal the ordinal of a level
	 * @return the members of that level, in hierarchy order
	 */
	List<IMember> retrieveMembers(int levelOrdinal);

	/**
	 * @param path a path of discriminators from the top level, <code>null</code> standing for any
	 *        member of its level; a String also matches the member of that name
	 * @return the members at the depth of the path that match it
	 */
	List<? extends IMember> retrieveMembers(Object[] path);

}
