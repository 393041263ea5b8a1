package com.syvirel.biz.pivot.context.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes the entries of a string map that belong to one key: the entry
 * <code>key.name</code> holds the value <code>name</code> of the key. Several values of the same key can be
 * stored under indices: index 0 is <code>key.name</code>, index <code>i</code> is <code>key[i].name</code>.
 */
public class StringMapRepositoryAdapter {

	/** Separator between the key and the names of its entries */
	public static final char SEPARATOR = '.';

	/** The key */
	protected final String key;

	/** The underlying repository */
	protected final Map<String, String> repository;

	/**
	 * @param key the key whose entries are read and written
	 * @param repository the underlying repository
	 */
	public StringMapRepositoryAdapter(String key, Map<String, String> repository) {
		this.key = key;
		this.repository = repository;
	}

	/**
	 * @param index the index of a value of the key
	 * @return the prefix of the entries of that value
	 */
	protected String prefix(int index) {
		// Key "sub" gives "sub." for index 0 and "sub[2]." for index 2, so the index-0 prefix
		// never matches indexed entries. A key that itself starts with "sub." shares this prefix,
		// though.
		return index == 0 ? key + SEPARATOR : key + '[' + index + ']' + SEPARATOR;
	}

	/**
	 * Writes one entry, or removes it when the value is <code>null</code>.
	 *
	 * @param name the name of the entry
	 * @param value its value
	 * @param index the index of the value of the key
	 */
	public void putInRepository(String name, String value, int index) {
		final String k = prefix(index) + name;
		if (value == null) {
			repository.remove(k);
		} else {
			repository.put(k, value);
		}
	}

	/**
	 * Writes the entries of an element: each property <code>p</code> goes under <code>key.name.p</code>.
	 *
	 * @param name the name of the element
	 * @param properties the properties of the element
	 */
	public void putInRepository(String name, Map<String, String> properties) {
		for (Map.Entry<String, String> e : properties.entrySet()) {
			// Element "grant" with property "read" lands at "key.grant.read", always at index 0. A
			// null property value removes that entry.
			putInRepository(name + SEPARATOR + e.getKey(), e.getValue(), 0);
		}
	}

	/**
	 * Updates the entries of the key: each entry of the given map is written, a <code>null</code> value removes
	 * the entry.
	 *
	 * @param values the new values, by entry name
	 */
	public void update(Map<String, String> values) {
		for (Map.Entry<String, String> e : values.entrySet()) {
			putInRepository(e.getKey(), e.getValue(), 0);
		}
	}

	/**
	 * @return whether the repository holds entries of the key
	 */
	public boolean needToDecode() {
		final String prefix = prefix(0);
		for (String k : repository.keySet()) {
			// Only index-0 entries count, so a repository holding just "key[1].x" entries gives
			// false. Null keys are skipped rather than passed to startsWith.
			if (k != null && k.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the entries of the key (index 0), by entry name
	 */
	public Map<String, String> getAll() {
		return getAll(0);
	}

	/**
	 * @param index the index of a value of the key
	 * @return the entries of that value, by entry name
	 */
	public Map<String, String> getAll(int index) {
		final String prefix = prefix(index);
		final Map<String, String> result = new HashMap<>();
		for (Map.Entry<String, String> e : repository.entrySet()) {
			if (e.getKey() != null && e.getKey().startsWith(prefix)) {
				// The prefix is stripped, so "sub.measure" becomes "measure". The result is a
				// snapshot: later writes to the repository do not show in it.
				result.put(e.getKey().substring(prefix.length()), e.getValue());
			}
		}
		return Collections.unmodifiableMap(result);
	}

}
