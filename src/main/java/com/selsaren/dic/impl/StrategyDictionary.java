package com.selsaren.dic.impl;

import com.selsaren.dic.IHashingStrategy;

/**
 * Dictionary whose keys are hashed and compared by a {@link IHashingStrategy}.
 *
 * @param <K> type of the keys
 */
public class StrategyDictionary<K> extends Dictionary<K> {

	/** Hashing and equality of the keys */
	protected final IHashingStrategy<? super K> strategy;

	/**
	 * @param initialCapacity the number of keys the dictionary is first sized for
	 * @param strategy hashing and equality of the keys
	 */
	public StrategyDictionary(int initialCapacity, IHashingStrategy<? super K> strategy) {
		super(initialCapacity);
		this.strategy = strategy;
	}

	@Override
	protected int hash(K key) {
		// The result is spread by Dictionary like any hash code, so equal keys must give the same
		// value.
		return strategy.computeHashcode(key);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected boolean equals(K key, int address) {
		// The stored key comes first and the looked-up key second. A strategy whose equals is not
		// symmetric sees them in that order.
		return strategy.equals((K) keys[address], key);
	}
}
