package com.syvirel.biz.pivot.context;

/**
 * Context value limiting the time that a query may run.
 */
public interface IQueriesTimeLimit extends IContextValue {

	/**
	 * @return the time limit in seconds, zero or negative for no limit
	 */
	int getTimeLimitInSeconds();

}
