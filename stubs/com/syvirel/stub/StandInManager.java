// Stand-in for the cube server: the manager that holds its cubes.
package com.syvirel.stub;

import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The manager of the stand-in cube server: the cubes by id.
 */
public class StandInManager implements IActivePivotManager {

	/** The cubes, by id */
	protected final Map<String, IMultiVersionActivePivot> pivots = new LinkedHashMap<String, IMultiVersionActivePivot>();

	/**
	 * @param cubes the cubes of the manager
	 */
	public StandInManager(StandInCube... cubes) {
		for (StandInCube c : cubes) {
			pivots.put(c.getId(), c);
		}
	}

	@Override
	public Map<String, IMultiVersionActivePivot> getActivePivots() {
		return Collections.unmodifiableMap(pivots);
	}

}
