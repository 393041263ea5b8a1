package com.syvirel.fwk.types;

/**
 * A plugin value of an {@link IExtendedPlugin}: a factory that builds instances of the plugin
 * interface.
 *
 * @param <T> the type of the built instances
 */
public interface IFactoryValue<T> extends IPluginValue {

	/**
	 * Builds a new instance.
	 *
	 * @param args the arguments given to the constructor of the instance
	 * @return the new instance
	 */
	T create(Object... args);
}
