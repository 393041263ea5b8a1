package com.syvirel.biz.pivot.query;

import com.selsaren.store.IDatastoreVersion;
import com.syvirel.biz.pivot.context.IContextValue;

/**
 * Context value shared by the queries that run on the same data: it fixes the datastore version they read.
 */
public interface IQueryCache extends IContextValue {

	/**
	 * @return the datastore version that the queries read
	 */
	IDatastoreVersion getDatastoreVersion();

}
