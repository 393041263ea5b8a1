package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IContextValueTranslator;
import com.syvirel.fwk.types.impl.PluginValue;

/**
 * Base of the translators of context values made of several entries, all stored under the key of the translator
 * (see {@link StringMapRepositoryAdapter}). The key is also the plugin key of the translator.
 *
 * @param <T> the type of the translated context value
 */
public abstract class MultipleContextValueTranslator<T extends IContextValue> extends PluginValue
		implements IContextValueTranslator<T> {

	private static final long serialVersionUID = -3725208306328813003L;

	/** The key under which the entries of the values are stored */
	protected final String key;

	/**
	 * @param key the key under which the entries of the values are stored
	 */
	protected MultipleContextValueTranslator(String key) {
		// The one string is both the plugin key and the storage key, so changing the key also
		// moves where this translator's entries are read and written.
		super(key);
		this.key = key;
	}

}
