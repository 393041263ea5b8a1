package com.syvirel.fwk.query;

/**
 * A query registered on an {@link IContinuouslyQueryable} that keeps being evaluated as the data
 * changes and publishes its updates.
 *
 * @param <Q> the type of the query
 * @param <U> the type of the updates
 */
public interface IContinuousQuery<Q, U> {

	/**
	 * @return the name of the continuous query
	 */
	String getName();
}
