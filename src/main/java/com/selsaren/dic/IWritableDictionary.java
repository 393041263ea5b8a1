package com.selsaren.dic;

/**
 * A dictionary that keys can be added to.
 *
 * @param <K> type of the keys
 */
public interface IWritableDictionary<K> extends IDictionary<K> {

	/**
	 * Adds the key if the dictionary does not hold it yet.
	 *
	 * @param key a key
	 * @return the position of the key: its existing position, or {@link #size()} before the call
	 *         when it is added
	 */
	int map(K key);

	/**
	 * Removes all the keys.
	 */
	void clear();
}
