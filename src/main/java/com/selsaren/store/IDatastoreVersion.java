package com.selsaren.store;

import com.selsaren.multiversion.IVersion;

/**
 * A committed version of the datastore that holds the facts of a cube.
 */
public interface IDatastoreVersion extends IVersion {
}
