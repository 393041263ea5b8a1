package com.syvirel.fwk.types;

import java.io.Serializable;
import java.util.Set;

/**
 * A plugin: the set of the {@link IPluginValue plugin values} of one interface, indexed by their
 * key.
 *
 * @param <T> the type of the plugin values
 */
public interface IPlugin<T extends IPluginValue> extends Serializable {

	/**
	 * Looks a value up.
	 *
	 * @param keys the key of the value (several keys form one composite key)
	 * @return the value registered under that key, or <code>null</code>
	 */
	T valueOf(Object... keys);

	/**
	 * Registers a value under its key.
	 *
	 * @param pv the value to add
	 * @return the value previously registered under the same key, or <code>null</code>
	 */
	T add(T pv);

	/**
	 * Removes a value.
	 *
	 * @param pv the value to remove
	 * @return the removed value, or <code>null</code> if it was not registered
	 */
	T remove(T pv);

	/**
	 * Removes all the values.
	 */
	void clear();

	/**
	 * @return the keys of the registered values
	 */
	Set<Object> keys();
}
