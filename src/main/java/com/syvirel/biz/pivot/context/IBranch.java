package com.syvirel.biz.pivot.context;

/**
 * Context value selecting the branch that the queries read.
 */
public interface IBranch extends IContextValue {

	/**
	 * @return the name of the branch, <code>null</code> for all the branches
	 */
	String getName();

}
