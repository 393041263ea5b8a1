package com.syvirel.biz.pivot.context;

import com.syvirel.fwk.types.IPluginValue;

import java.util.Map;

/**
 * Translates a context value to and from string entries, so that it can be stored in a string map (for example the
 * properties of a session).
 *
 * @param <T> the type of the translated context value
 */
public interface IContextValueTranslator<T extends IContextValue> extends IPluginValue {

	/**
	 * @return the interface of the translated context values
	 */
	Class<T> getContextInterface();

	/**
	 * Writes a context value into a repository of string entries.
	 *
	 * @param value the value to write
	 * @param repository the repository
	 */
	void encode(T value, Map<String, String> repository);

	/**
	 * Reads a context value from a repository of string entries.
	 *
	 * @param repository the repository
	 * @return the value, <code>null</code> if the repository holds none
	 */
	T decode(Map<String, String> repository);

	/**
	 * @return the keys of the entries that this translator understands, with the type of their values
	 */
	Map<String, String> getAvailableProperties();

}
