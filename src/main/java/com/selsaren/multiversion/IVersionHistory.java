package com.selsaren.multiversion;

/**
 * The versions kept by a multi-version structure.
 *
 * @param <V> type of the versions
 */
public interface IVersionHistory<V extends IVersion> {

	/**
	 * Calls the procedure on each kept version until it returns false.
	 *
	 * @param procedure the procedure
	 */
	void forEachVersion(IVersionProcedure<? super V> procedure);
}
