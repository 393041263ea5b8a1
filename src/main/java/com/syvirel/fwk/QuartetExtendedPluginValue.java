package com.syvirel.fwk;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class built on demand: the {@link Registry} registers a factory of it under
 * {@link #key()} in the extended plugin of {@link #intf()}. The factory calls the constructor of
 * the class that accepts the arguments it is given.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface QuartetExtendedPluginValue {

	/**
	 * @return the interface implemented by the built instances
	 */
	Class<?> intf();

	/**
	 * @return the key of the factory in the extended plugin
	 */
	String key();
}
