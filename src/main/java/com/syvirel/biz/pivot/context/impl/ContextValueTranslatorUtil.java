package com.syvirel.biz.pivot.context.impl;

import com.syvirel.fwk.Registry;

import java.util.Set;
import java.util.TreeSet;

/**
 * Helpers of the context value translators.
 */
public class ContextValueTranslatorUtil {

	/**
	 * @param intf an interface with an extended plugin
	 * @return the sorted keys of the extended plugin of the interface, separated by commas
	 */
	public static String computeExtendedPluginValueKeys(Class<?> intf) {
		// The TreeSet sorts and drops duplicates, so the result does not depend on the key order
		// of the plugin: keys b, a give "a,b".
		final Set<String> keys = new TreeSet<>();
		for (Object k : Registry.getExtendedPlugin(intf).keys()) {
			keys.add(String.valueOf(k));
		}
		return String.join(",", keys);
	}

}
