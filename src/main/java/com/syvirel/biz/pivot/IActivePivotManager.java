package com.syvirel.biz.pivot;

import java.util.Map;

/**
 * The manager of the cubes of a cube server: it holds one {@link IMultiVersionActivePivot} per
 * cube.
 */
public interface IActivePivotManager {

	/**
	 * @return the cubes of this manager, indexed by their id
	 */
	Map<String, IMultiVersionActivePivot> getActivePivots();

}
