package com.selsaren.multiversion;

/**
 * A version of a multi-version structure, committed at an epoch.
 */
public interface IVersion {

	/**
	 * @return the epoch of the version
	 */
	IEpoch getEpoch();
}
