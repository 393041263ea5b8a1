package com.selsaren.dic;

/**
 * A dictionary gives each of its keys a dense position, from 0 to {@link #size()} - 1, in the
 * order the keys were added.
 *
 * @param <K> type of the keys
 */
public interface IDictionary<K> {

	/**
	 * @return the number of keys
	 */
	int size();

	/**
	 * @param key a key
	 * @return the position of the key, or -1 if the dictionary does not hold it
	 */
	int getPosition(K key);

	/**
	 * @param position a position, between 0 and {@link #size()} - 1
	 * @return the key at that position
	 */
	K read(int position);
}
