package com.syvirel.fwk.types.impl;

import com.syvirel.fwk.types.IPluginValue;

/**
 * Base class of the named plugin values. The {@link com.syvirel.fwk.Registry} instantiates the
 * concrete subclasses that have a public no-argument constructor and registers them in the
 * plugins of their interfaces.
 */
public abstract class PluginValue implements IPluginValue {

	private static final long serialVersionUID = 1L;

	/** Name of this value, also its key by default */
	protected final String name;

	/**
	 * @param name the name of this value
	 */
	protected PluginValue(String name) {
		this.name = name;
	}

	/** @return the name of this value */
	@Override
	public Object key() {
		// Two values with the same name share one key, so adding the second to a plugin replaces
		// the first.
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
