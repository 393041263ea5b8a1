package com.selsaren.store;

/**
 * An object that reads the datastore and must be told which version to read.
 */
public interface IDatastoreVersionAware {

	/**
	 * @param version the datastore version to read
	 */
	void setDatastoreVersion(IDatastoreVersion version);
}
