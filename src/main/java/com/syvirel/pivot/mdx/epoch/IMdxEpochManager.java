package com.syvirel.pivot.mdx.epoch;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.pivot.mdx.meta.IMdxMember;

import java.util.NavigableSet;
import java.util.Set;

/**
 * Knows the epochs and branches of a cube that MDX queries can read through the epoch
 * dimension.
 */
public interface IMdxEpochManager {

	/**
	 * @param branch a branch
	 * @return the latest epoch of the branch
	 */
	IEpoch getLatest(String branch);

	/**
	 * @param epoch an epoch
	 * @return whether it is the latest epoch of its branch
	 */
	boolean isLatestInBranch(IEpoch epoch);

	/**
	 * @param branch a branch
	 * @return the latest epoch of the branch that the current user may read, <code>null</code> if none
	 */
	IEpoch getLatestGranted(String branch);

	/**
	 * @param branch a branch
	 * @return whether the latest epoch of the branch may be read by the current user
	 */
	boolean isLatestEpochGranted(String branch);

	/**
	 * @return the names of the branches
	 */
	Set<String> getBranches();

	/**
	 * @param branch a branch
	 * @return the epochs of the branch, in ascending order
	 */
	NavigableSet<IEpoch> getEpochs(String branch);

	/**
	 * @param member a member of the epoch dimension (a branch or an epoch)
	 * @return the restriction to the versions this member selects
	 */
	IMdxVersionRestriction asRestriction(IMdxMember member);

	/**
	 * @param branch a branch
	 * @return the branch it was created from, <code>null</code> if none
	 */
	String getParentBranch(String branch);

}
