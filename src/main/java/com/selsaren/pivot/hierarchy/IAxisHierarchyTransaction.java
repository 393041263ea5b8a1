package com.selsaren.pivot.hierarchy;

/**
 * The open transaction of an axis hierarchy: the changes that the next commit applies.
 */
public interface IAxisHierarchyTransaction {

	/**
	 * @return the collector of the members the transaction adds
	 */
	IAxisHierarchyCollector getAddedDelta();

}
