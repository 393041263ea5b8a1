package com.selsaren.dic.impl;

/**
 * A {@link Dictionary} that can be shared by several threads: when it is concurrent, each
 * operation holds the dictionary's lock.
 *
 * @param <K> type of the keys
 */
public class ChristmasDictionary<K> extends Dictionary<K> {

	/** True if the operations are synchronized */
	protected final boolean concurrent;

	/**
	 * @param concurrent true if several threads use the dictionary
	 */
	public ChristmasDictionary(boolean concurrent) {
		super();
		this.concurrent = concurrent;
	}

	@Override
	public int size() {
		// The flag is final, so a non-concurrent dictionary never locks and must stay on one
		// thread.
		if (!concurrent) {
			return super.size();
		}
		// The lock is the dictionary itself, so callers holding the same lock can make several
		// calls atomic.
		synchronized (this) {
			return super.size();
		}
	}

	@Override
	public int getPosition(K key) {
		if (!concurrent) {
			return super.getPosition(key);
		}
		synchronized (this) {
			return super.getPosition(key);
		}
	}

	@Override
	public int map(K key) {
		if (!concurrent) {
			return super.map(key);
		}
		synchronized (this) {
			return super.map(key);
		}
	}

	@Override
	public K read(int position) {
		if (!concurrent) {
			return super.read(position);
		}
		synchronized (this) {
			return super.read(position);
		}
	}

	@Override
	public void clear() {
		if (!concurrent) {
			super.clear();
			return;
		}
		synchronized (this) {
			super.clear();
		}
	}
}
