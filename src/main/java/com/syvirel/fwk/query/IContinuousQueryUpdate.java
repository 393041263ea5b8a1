package com.syvirel.fwk.query;

/**
 * An update published by a continuous query.
 *
 * @param <T> the type of the updated content
 */
public interface IContinuousQueryUpdate<T> {
}
