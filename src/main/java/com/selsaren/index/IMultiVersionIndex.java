package com.selsaren.index;

import com.selsaren.multiversion.IEpoch;

/**
 * An index whose changes are made in a transaction and committed as a new read-only version;
 * versions already handed out do not change.
 */
public interface IMultiVersionIndex {

	/**
	 * @return the current transaction, created from the last committed version if there is none
	 */
	IWritableIndex getOrCreateTransaction();

	/**
	 * Commits the current transaction.
	 *
	 * @param epoch the epoch of the new version
	 * @return the new version
	 */
	IIndexVersion commit(IEpoch epoch);
}
