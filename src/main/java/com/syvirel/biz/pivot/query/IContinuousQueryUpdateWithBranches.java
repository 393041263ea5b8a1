package com.syvirel.biz.pivot.query;

import com.selsaren.multiversion.IHeadInfo;
import com.selsaren.store.IDatastoreVersion;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.fwk.query.IContinuousQuery;
import com.syvirel.fwk.query.IContinuousQueryUpdate;

import java.util.Map;

/**
 * A {@link IVersionedContinuousQueryUpdate} that also carries the heads of all the branches of the cube at the
 * time of the update.
 *
 * @param <V> the type of the result of the query
 */
public interface IContinuousQueryUpdateWithBranches<V> extends IVersionedContinuousQueryUpdate<V> {

	/**
	 * @return the heads of the branches of the cube, by branch name
	 */
	Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> getHeads();

	/**
	 * @return the datastore version matching the update, may be <code>null</code>
	 */
	IDatastoreVersion getDatastoreVersion();

	/**
	 * @return the continuous query that produced the update
	 */
	IContinuousQuery<? extends V, ? extends IContinuousQueryUpdate<V>> getContinuousQuery();

	/**
	 * @return the event attached to the update (specific to the query)
	 */
	Object getEvent();

}
