package com.selsaren.index;

/**
 * An index that values can be added to.
 */
public interface IWritableIndex extends IIndex {

	/**
	 * Indexes a value under a key.
	 *
	 * @param key the key
	 * @param value the value
	 */
	void index(int key, int value);
}
