package com.syvirel.fwk.types;

/**
 * A plugin whose values are {@link IFactoryValue factories} of the plugin interface, indexed by
 * their key.
 *
 * @param <T> the plugin interface
 */
public interface IExtendedPlugin<T> extends IPlugin<IFactoryValue<T>> {
}
