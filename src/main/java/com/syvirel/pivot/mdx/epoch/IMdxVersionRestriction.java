package com.syvirel.pivot.mdx.epoch;

import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.pivot.mdx.meta.IMdxMember;

/**
 * Restriction of a query to some versions (epochs) of the cube, selected by a member of the
 * epoch dimension.
 */
public interface IMdxVersionRestriction {

	/**
	 * @return whether the restriction selects whole branches (rather than given epochs)
	 */
	boolean isOnBranch();

	/**
	 * Calls the consumer once for each selected version.
	 *
	 * @param consumer the consumer
	 */
	void forEach(IMdxVersionConsumer consumer);

	/**
	 * @param branch a branch
	 * @return whether the restriction selects the latest (real-time) version of the branch
	 */
	boolean isRealTime(String branch);

	/**
	 * @return whether the restriction would select the real-time version of branches created later
	 */
	boolean isRealTimeOnNewBranches();

	/**
	 * Receives the versions selected by a restriction.
	 */
	interface IMdxVersionConsumer {

		/**
		 * @param version a selected version
		 * @param member the member of the epoch dimension that stands for this version
		 * @param realTime whether the version is the latest of its branch
		 */
		void accept(IActivePivotVersion version, IMdxMember member, boolean realTime);

	}

}
