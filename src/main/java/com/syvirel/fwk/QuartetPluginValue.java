package com.syvirel.fwk;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a plugin value class: the {@link Registry} instantiates it with its no-argument
 * constructor and adds it, under its own key, to the plugin of {@link #intf()}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface QuartetPluginValue {

	/**
	 * @return the interface whose plugin receives the value
	 */
	Class<?> intf();
}
