package com.selsaren.multiversion;

/**
 * An epoch: the moment a version was committed on a branch. Epoch ids grow with time.
 */
public interface IEpoch {

	/** Name of the main branch */
	String MASTER_BRANCH_NAME = "master";

	/**
	 * @return the id of the epoch
	 */
	long getId();

	/**
	 * @return the name of the branch of the epoch
	 */
	String getBranch();

	/**
	 * @return the time of the epoch, in milliseconds since 1970-01-01 UTC
	 */
	long getTimestamp();
}
