package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.INamedSetDescription;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named set, held as a map of properties: <code>name</code>, <code>expression</code> (MDX) and
 * literal properties such as <code>CAPTION</code>.
 */
public class NamedSetDescription implements INamedSetDescription {

	private static final long serialVersionUID = 1L;

	/** Property of the name */
	public static final String NAME = "name";

	/** Property of the MDX expression */
	public static final String EXPRESSION = "expression";

	/** The properties */
	protected final Map<String, String> properties;

	/**
	 * @param properties the properties of the set (copied)
	 */
	public NamedSetDescription(Map<String, String> properties) {
		// Copied in the given iteration order, so later changes to the caller's map are not seen;
		// a null map throws.
		this.properties = new LinkedHashMap<String, String>(properties);
	}

	/**
	 * @param description a named set description
	 * @return a new map of its properties
	 */
	public static Map<String, String> asMap(INamedSetDescription description) {
		if (description instanceof NamedSetDescription) {
			return new LinkedHashMap<String, String>(((NamedSetDescription) description).properties);
		}
		// Other implementations give only the name and the expression, in that order; nothing else
		// can be read from them.
		final Map<String, String> map = new LinkedHashMap<String, String>();
		map.put(NAME, description.getUniqueName());
		map.put(EXPRESSION, description.getExpression());
		return map;
	}

	@Override
	public String getUniqueName() {
		return properties.get(NAME);
	}

	@Override
	public String getExpression() {
		return properties.get(EXPRESSION);
	}

	@Override
	public void validate() {
		if (null == getUniqueName() || getUniqueName().isEmpty()) {
			// The properties are printed because there is no name to show.
			throw new IllegalArgumentException("The named set has no name: " + properties);
		}
		if (null == getExpression() || getExpression().isEmpty()) {
			throw new IllegalArgumentException("The named set " + getUniqueName() + " has no expression");
		}
	}

	@Override
	public int hashCode() {
		return properties.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// All properties count, literal ones such as CAPTION included, so two sets that differ
		// only in caption are unequal.
		return obj instanceof NamedSetDescription && properties.equals(((NamedSetDescription) obj).properties);
	}

	@Override
	public String toString() {
		return "NamedSet " + properties;
	}

}
