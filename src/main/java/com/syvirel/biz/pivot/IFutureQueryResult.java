package com.syvirel.biz.pivot;

import com.syvirel.fwk.QuartetException;

import java.util.concurrent.Future;

/**
 * The future result of a query running asynchronously.
 *
 * @param <T> the type of the result
 */
public interface IFutureQueryResult<T> extends Future<T> {

	/**
	 * Waits for the result, at most as long as the queries time limit of the context allows.
	 *
	 * @return the result
	 * @throws QuartetException if the query failed, was cancelled or took too long
	 */
	T getWithQueriesTimeLimit() throws QuartetException;

}
