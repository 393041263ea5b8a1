package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;

import java.util.ArrayList;
import java.util.List;

/**
 * The view of a measure hierarchy that the queries run in a context see: only the measures that the
 * {@link ISubCubeProperties} of the context grant are seen. The context is read at each call.
 */
public class SubCubeMeasureHierarchy implements IMeasureHierarchy {

	/** The context of the queries */
	protected final IActivePivotContext context;

	/** The underlying hierarchy */
	protected final IMeasureHierarchy underlying;

	/**
	 * @param context the context of the queries
	 * @param underlying the underlying hierarchy
	 */
	public SubCubeMeasureHierarchy(IActivePivotContext context, IMeasureHierarchy underlying) {
		this.context = context;
		this.underlying = underlying;
	}

	/**
	 * @return the measures the sub cube of the context grants, in order
	 */
	protected <M extends IMember> List<M> filter(List<? extends M> measures) {
		// The sub cube is read at each call, so a change to the context applies to the next lookup
		// without rebuilding this view.
		final ISubCubeProperties subCube = context.get(ISubCubeProperties.class);
		// A new list is built at each call; the underlying list is never changed.
		final List<M> result = new ArrayList<M>(measures.size());
		for (M m : measures) {
			// Every measure passes when the context has no sub cube properties or they do not
			// restrict access. Otherwise only the measures granted by name pass, in their
			// underlying order.
			if (null == subCube || !subCube.isAccessGranted() || subCube.isMeasureGranted(m.getName())) {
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
		// Levels are not filtered; only members are.
		return underlying.getLevels();
	}

	@Override
	public List<IMember> retrieveMembers(int levelOrdinal) {
		return filter(underlying.retrieveMembers(levelOrdinal));
	}

	@Override
	public List<? extends IMeasureMember> retrieveMembers(Object[] path) {
		return filter(underlying.retrieveMembers(path));
	}

	@Override
	public String toString() {
		return "SubCube(" + underlying + ")";
	}

}
