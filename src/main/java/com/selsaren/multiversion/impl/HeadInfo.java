package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IHeadInfo;
import com.selsaren.multiversion.IVersion;

/**
 * The head of a branch: its latest version, whose epoch names the branch, and the branch it was
 * created from.
 *
 * @param <V> type of the versions
 */
public class HeadInfo<V extends IVersion> implements IHeadInfo<V> {

	/** The latest version of the branch */
	protected final V version;

	/** The branch this branch was created from, or null */
	protected final String parentBranch;

	/**
	 * @param version the latest version of the branch
	 * @param parentBranch the branch this branch was created from, or null
	 */
	public HeadInfo(V version, String parentBranch) {
		this.version = version;
		this.parentBranch = parentBranch;
	}

	@Override
	public V getVersion() {
		return version;
	}

	@Override
	public String getBranch() {
		// The branch is not stored: it is read from the version's epoch, so both must be non-null.
		return version.getEpoch().getBranch();
	}

	@Override
	public String getParentBranch() {
		return parentBranch;
	}

	@Override
	public String toString() {
		// Reads the branch through the version, so it fails like getBranch on a null version.
		return "HeadInfo [branch=" + getBranch() + ", parent=" + parentBranch + ", version=" + version + "]";
	}
}
