package com.syvirel.fwk.query;

/**
 * Something on which continuous queries can be registered.
 */
public interface IContinuouslyQueryable {
}
