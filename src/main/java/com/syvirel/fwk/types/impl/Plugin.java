package com.syvirel.fwk.types.impl;

import com.syvirel.fwk.types.IPlugin;
import com.syvirel.fwk.types.IPluginValue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Basic {@link IPlugin}: a concurrent map from key to plugin value.
 *
 * @param <T> the type of the plugin values
 */
public class Plugin<T extends IPluginValue> implements IPlugin<T> {

	private static final long serialVersionUID = 1L;

	/** The values, by key */
	protected final ConcurrentMap<Object, T> values = new ConcurrentHashMap<>();

	/**
	 * Hook called once by the {@link com.syvirel.fwk.Registry} after the plugin is built, before
	 * the plugin values found on the class path are added. Does nothing here.
	 */
	protected void init() {
	}

	@Override
	public T valueOf(Object... keys) {
		// A null or empty key finds nothing.
		if (keys == null || keys.length == 0) {
			return null;
		}
		// Several keys are looked up as one List, so valueOf("A", "B") finds only a value whose
		// key equals the list ["A", "B"].
		final Object key = keys.length == 1 ? keys[0] : Arrays.asList(keys);
		// ConcurrentHashMap rejects null keys, so a single null key returns null instead of
		// throwing.
		return key == null ? null : values.get(key);
	}

	@Override
	public T add(T pv) {
		// A value with the same key replaces the old one, which is returned.
		return values.put(pv.key(), pv);
	}

	@Override
	public T remove(T pv) {
		// Removes only when this exact value is registered, so another value under the same key
		// stays.
		return values.remove(pv.key(), pv) ? pv : null;
	}

	@Override
	public void clear() {
		values.clear();
	}

	@Override
	public Set<Object> keys() {
		// A read-only live view that follows later adds and removes.
		return Collections.unmodifiableSet(values.keySet());
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + values.keySet();
	}
}
