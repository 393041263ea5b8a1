package com.syvirel.biz.pivot;

/**
 * A session on a cube: the cube and the version of it the session works on.
 */
public interface IActivePivotSession {

	/**
	 * @return the version of the cube the session works on
	 */
	IActivePivotVersion getActivePivot();

	/**
	 * @return the multi-version cube the session works on
	 */
	IMultiVersionActivePivot getMultiVersionActivePivot();

}
