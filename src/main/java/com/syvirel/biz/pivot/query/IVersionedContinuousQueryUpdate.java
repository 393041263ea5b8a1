package com.syvirel.biz.pivot.query;

import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.fwk.query.IContinuousQueryUpdate;

/**
 * The update of the result of a continuous query produced by the commit of a version of the cube.
 *
 * @param <V> the type of the result of the query
 */
public interface IVersionedContinuousQueryUpdate<V> extends IContinuousQueryUpdate<V> {

	/**
	 * @return the part of the result that was added (or changed), <code>null</code> if none
	 */
	V getAdded();

	/**
	 * @return the part of the result that was removed, <code>null</code> if none
	 */
	V getRemoved();

	/**
	 * @return the version whose commit produced the update; its epoch id identifies the update
	 */
	IActivePivotVersion getVersion();

}
