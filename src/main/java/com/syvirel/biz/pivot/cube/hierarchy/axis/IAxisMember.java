package com.syvirel.biz.pivot.cube.hierarchy.axis;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;

/**
 * A member of an axis hierarchy: a node of its member tree.
 */
public interface IAxisMember extends IMember {

	/**
	 * @return the value that identifies the member among its siblings
	 */
	Object getDiscriminator();

	/**
	 * @return the depth of the member, equal to the ordinal of its level (0 for a top member)
	 */
	int getDepth();

	/**
	 * @return the parent of the member, <code>null</code> for a top member
	 */
	IAxisMember getParent();

	/**
	 * @return the description of the level of the member
	 */
	ILevelInfo getLevelInfo();

	/**
	 * @return the description of the hierarchy of the member
	 */
	IHierarchyInfo getHierarchyInfo();

}
