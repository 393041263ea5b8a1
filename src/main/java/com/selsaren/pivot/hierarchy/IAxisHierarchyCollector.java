package com.selsaren.pivot.hierarchy;

import com.syvirel.biz.pivot.ContributionException;

/**
 * Collects the members contributed to an axis hierarchy.
 */
public interface IAxisHierarchyCollector {

	/**
	 * Contributes a member and its ancestors.
	 *
	 * @param path the discriminators of the member, from the top level down
	 * @param count the number of facts that contribute the member (at least 1)
	 * @throws ContributionException if the path does not fit the levels of the hierarchy
	 */
	void contributeMember(Object[] path, int count) throws ContributionException;

}
