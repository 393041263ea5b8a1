package com.selsaren.multiversion;

/**
 * Procedure called on versions.
 *
 * @param <V> type of the versions
 */
public interface IVersionProcedure<V> {

	/**
	 * @param version a version
	 * @return true to go on with the next version, false to stop
	 */
	boolean execute(V version);
}
