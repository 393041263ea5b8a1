package com.syvirel.biz.pivot.cube.hierarchy.measures;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;

import java.util.List;

/**
 * The measure hierarchy of a cube: a single level of {@link IMeasureMember measures}.
 */
public interface IMeasureHierarchy extends IHierarchy {

	/**
	 * Narrows the return type so that lookups by path give measures rather than plain members.
	 */
	@Override
	List<? extends IMeasureMember> retrieveMembers(Object[] path);

}
