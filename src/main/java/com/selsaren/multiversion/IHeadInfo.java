package com.selsaren.multiversion;

/**
 * The head of a branch: its latest version, and the branch it was created from.
 *
 * @param <V> type of the versions
 */
public interface IHeadInfo<V extends IVersion> {

	/**
	 * @return the latest version of the branch
	 */
	V getVersion();

	/**
	 * @return the name of the branch
	 */
	String getBranch();

	/**
	 * @return the name of the branch this branch was created from, null for a branch created
	 *         from none
	 */
	String getParentBranch();
}
