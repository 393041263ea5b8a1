package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.impl.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The view of an axis hierarchy that the queries run in a context see: when the
 * {@link ISubCubeProperties} of the context restrict the hierarchy, only the members it grants (and
 * their ancestors) are seen. The context is read at each call.
 */
public class SubCubeAxisHierarchy implements IAxisHierarchy {

	/** The context of the queries */
	protected final IActivePivotContext context;

	/** The underlying hierarchy */
	protected final IAxisHierarchy underlying;

	/**
	 * @param context the context of the queries
	 * @param underlying the underlying hierarchy
	 */
	public SubCubeAxisHierarchy(IActivePivotContext context, IAxisHierarchy underlying) {
		this.context = context;
		this.underlying = underlying;
	}

	/**
	 * @return the sub cube of the context when it restricts this hierarchy, <code>null</code> when
	 *         all the members are seen
	 */
	protected ISubCubeProperties getRestriction() {
		// The restriction is read at each call, so a change to the context applies to the next
		// call. A negative answer from isHierarchyRestricted means every member is seen.
		final ISubCubeProperties subCube = context.get(ISubCubeProperties.class);
		if (null == subCube || !subCube.isAccessGranted()) {
			return null;
		}
		final IHierarchyInfo info = getHierarchyInfo();
		return subCube.isHierarchyRestricted(info.getDimensionInfo().getName(), info.getName()) < 0 ? null : subCube;
	}

	/**
	 * @return <code>true</code> if the sub cube grants the member, or a member below it
	 */
	protected boolean isGranted(ISubCubeProperties subCube, IAxisMember member) {
		// The path holds depth + 1 coordinates and is filled from the member up. A member at depth
		// 2 gives [top, middle, member].
		final Object[] path = new Object[member.getDepth() + 1];
		IAxisMember m = member;
		for (int i = path.length - 1; i >= 0 && null != m; i--) {
			path[i] = m.getDiscriminator();
			m = m.getParent();
		}
		// A location counts as granted when the sub cube answers with a non-negative value.
		return subCube.isLocationGranted(
				Collections.singletonList(getHierarchyInfo()),
				new Location(new Object[][] { path })) >= 0;
	}

	/**
	 * @return the members the sub cube grants, in order
	 */
	protected <M extends IMember> List<M> filter(ISubCubeProperties subCube, List<? extends M> members) {
		final List<M> result = new ArrayList<M>(members.size());
		for (M m : members) {
			if (isGranted(subCube, (IAxisMember) m)) {
				result.add(m);
			}
		}
		return result;
	}

	@Override
	public IHierarchyInfo getHierarchyInfo() {
		return underlying.getHierarchyInfo();
	}

	@Override
	public int getOrdinal() {
		return underlying.getOrdinal();
	}

	@Override
	public List<? extends ILevel> getLevels() {
		return underlying.getLevels();
	}

	@Override
	public List<IMember> retrieveMembers(int levelOrdinal) {
		final ISubCubeProperties subCube = getRestriction();
		final List<IMember> members = underlying.retrieveMembers(levelOrdinal);
		return null == subCube ? members : filter(subCube, members);
	}

	@Override
	public List<? extends IAxisMember> retrieveMembers(Object[] path) {
		final ISubCubeProperties subCube = getRestriction();
		final List<? extends IAxisMember> members = underlying.retrieveMembers(path);
		return null == subCube ? members : filter(subCube, members);
	}

	@Override
	public List<? extends IAxisMember> getChildren(IAxisMember member) {
		final ISubCubeProperties subCube = getRestriction();
		final List<? extends IAxisMember> children = underlying.getChildren(member);
		return null == subCube ? children : filter(subCube, children);
	}

	@Override
	public Iterator<? extends IAxisMember> getChildrenIterator(IAxisMember member) {
		final ISubCubeProperties subCube = getRestriction();
		// Under a restriction, the iterator runs over a filtered copy of the children.
		return null == subCube ? underlying.getChildrenIterator(member) : getChildren(member).iterator();
	}

	@Override
	public IAxisMember getChild(IAxisMember member, Object discriminator) {
		final IAxisMember child = underlying.getChild(member, discriminator);
		final ISubCubeProperties subCube = getRestriction();
		return null == child || null == subCube || isGranted(subCube, child) ? child : null;
	}

	@Override
	public int estimateChildren(IAxisMember member) {
		// Under a restriction, the count is exact: the children are filtered and then counted.
		return null == getRestriction() ? underlying.estimateChildren(member) : getChildren(member).size();
	}

	@Override
	public int estimateLevelCardinality(int levelOrdinal) {
		// Under a restriction, the level is filtered and then counted.
		return null == getRestriction()
				? underlying.estimateLevelCardinality(levelOrdinal)
				: retrieveMembers(levelOrdinal).size();
	}

	@Override
	public boolean hasMdxLeafMember(int levelOrdinal) {
		if (null == getRestriction()) {
			return underlying.hasMdxLeafMember(levelOrdinal);
		}
		for (IMember m : retrieveMembers(levelOrdinal)) {
			final List<? extends IAxisMember> children = getChildren((IAxisMember) m);
			// The children are the filtered ones, so a member whose children are all hidden counts
			// as a leaf.
			if (children.isEmpty()
					|| (children.size() == 1 && "_DATAMEMBER_".equals(children.get(0).getName()))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return "SubCube(" + underlying + ")";
	}

}
