package com.syvirel.biz.pivot.cube.hierarchy.axis;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;

import java.util.Iterator;
import java.util.List;

/**
 * A hierarchy whose members form a tree, one level per depth.
 */
public interface IAxisHierarchy extends IHierarchy {

	/**
	 * The result is narrowed to axis members so that callers can read the parents, depths and
	 * discriminators of what a path designates without a cast. Each coordinate designates members
	 * at its own depth, and the members found at the depth of the last coordinate are returned.
	 */
	@Override
	List<? extends IAxisMember> retrieveMembers(Object[] path);

	/**
	 * @param member a member of the hierarchy
	 * @return a new list of the children of the member, in order
	 */
	List<? extends IAxisMember> getChildren(IAxisMember member);

	/**
	 * @param member a member of the hierarchy
	 * @return an iterator over the children of the member, in order
	 */
	Iterator<? extends IAxisMember> getChildrenIterator(IAxisMember member);

	/**
	 * @param member a member of the hierarchy
	 * @param discriminator the discriminator of a child (a String also matches the child of that
	 *        name)
	 * @return that child, <code>null</code> if there is none
	 */
	IAxisMember getChild(IAxisMember member, Object discriminator);

	/**
	 * @param member a member of the hierarchy
	 * @return the number of children of the member
	 */
	int estimateChildren(IAxisMember member);

	/**
	 * @param levelOrdinal the ordinal of a level
	 * @return the number of members of that level
	 */
	int estimateLevelCardinality(int levelOrdinal);

	/**
	 * @param levelOrdinal the ordinal of a level
	 * @return <code>true</code> if a member of that level is a leaf in MDX: it has no child but,
	 *         maybe, its data member
	 */
	boolean hasMdxLeafMember(int levelOrdinal);

}
