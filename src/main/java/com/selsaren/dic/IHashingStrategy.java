package com.selsaren.dic;

import java.io.Serializable;

/**
 * Hashing and equality of keys, used instead of their own {@link Object#hashCode()} and
 * {@link Object#equals(Object)}.
 *
 * @param <K> type of the keys
 */
public interface IHashingStrategy<K> extends Serializable {

	/**
	 * @param key a key
	 * @return the hash code of the key, the same for two equal keys
	 */
	int computeHashcode(K key);

	/**
	 * @param key1 a key
	 * @param key2 another key
	 * @return true if the two keys are equal
	 */
	boolean equals(K key1, K key2);
}
