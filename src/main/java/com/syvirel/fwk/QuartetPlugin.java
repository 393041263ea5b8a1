package com.syvirel.fwk;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the plugin class of an interface: the {@link Registry} instantiates it once and registers
 * in it the plugin values of that interface.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface QuartetPlugin {

	/**
	 * @return the interface of the plugin values held by the plugin
	 */
	Class<?> intf();

	/**
	 * @return a description of the plugin
	 */
	String description() default "";
}
