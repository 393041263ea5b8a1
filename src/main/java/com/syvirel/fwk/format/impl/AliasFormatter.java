package com.syvirel.fwk.format.impl;

import com.syvirel.fwk.format.IFormatter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Replaces values by their alias (for instance a measure name by its caption). A value with no
 * alias is formatted with {@link String#valueOf(Object)}.
 */
public class AliasFormatter implements IFormatter {

	/** Alias of each value, keyed by the string form of the value */
	protected final Map<String, String> aliases;

	/**
	 * @param aliases the alias of each value, keyed by the string form of the value
	 */
	public AliasFormatter(Map<String, String> aliases) {
		// Copied, so later changes to the caller's map do not show here; a null map throws
		// NullPointerException.
		this.aliases = Collections.unmodifiableMap(new HashMap<>(aliases));
	}

	@Override
	public String format(Object value) {
		// A null value becomes "null", so an alias keyed "null" applies to it.
		final String s = String.valueOf(value);
		final String alias = aliases.get(s);
		return alias != null ? alias : s;
	}
}
