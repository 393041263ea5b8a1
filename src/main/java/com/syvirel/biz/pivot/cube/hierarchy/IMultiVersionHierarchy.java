package com.syvirel.biz.pivot.cube.hierarchy;

/**
 * A hierarchy with one version per committed epoch.
 */
public interface IMultiVersionHierarchy {

	/**
	 * @param fromEpochId the first epoch of the range
	 * @param toEpochId the last epoch of the range
	 * @return a hierarchy that holds the members of all the versions between these epochs, both
	 *         included
	 */
	IHierarchy getRange(long fromEpochId, long toEpochId);

}
