package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.ICalculatedMemberDescription;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A calculated member, held as a map of properties: <code>name</code> (the unique name),
 * <code>expression</code> (the MDX expression) and MDX member properties such as
 * <code>FORMAT_STRING</code>, <code>SOLVE_ORDER</code>, <code>VISIBLE</code> or
 * <code>CAPTION</code>, whose values are MDX text (literal text for CAPTION, DESCRIPTION and
 * MEASURE_DISPLAY_FOLDER).
 */
public class CalculatedMemberDescription implements ICalculatedMemberDescription {

	private static final long serialVersionUID = 1L;

	/** Property of the unique name */
	public static final String NAME = "name";

	/** Property of the MDX expression */
	public static final String EXPRESSION = "expression";

	/** Property of the format string */
	public static final String FORMAT_STRING = "FORMAT_STRING";

	/** Property of the back color */
	public static final String BACK_COLOR = "BACK_COLOR";

	/** Property of the fore color */
	public static final String FORE_COLOR = "FORE_COLOR";

	/** Property of the solve order */
	public static final String SOLVE_ORDER = "SOLVE_ORDER";

	/** Property of the visibility */
	public static final String VISIBLE = "VISIBLE";

	/** Property of the caption */
	public static final String CAPTION = "CAPTION";

	/** The properties */
	protected final Map<String, String> properties;

	/**
	 * Creates a description with no property.
	 */
	public CalculatedMemberDescription() {
		// Insertion order is kept, so toString and asMap list the properties in the order they
		// were set.
		this.properties = new LinkedHashMap<String, String>();
	}

	/**
	 * @param properties the properties of the member (copied)
	 */
	public CalculatedMemberDescription(Map<String, String> properties) {
		// The map is copied, so later changes to the argument do not show here. A null map throws
		// NullPointerException.
		this.properties = new LinkedHashMap<String, String>(properties);
	}

	/**
	 * @param description a calculated member description
	 * @return a new map of its properties
	 */
	public static Map<String, String> asMap(ICalculatedMemberDescription description) {
		if (description instanceof CalculatedMemberDescription) {
			// Copies the whole map, including properties the interface does not expose, such as
			// VISIBLE or CAPTION.
			return new LinkedHashMap<String, String>(((CalculatedMemberDescription) description).properties);
		}
		// Other implementations give only what their getters expose. Null values are left out, so
		// the key stays absent.
		final Map<String, String> map = new LinkedHashMap<String, String>();
		putIfNotNull(map, NAME, description.getUniqueName());
		putIfNotNull(map, EXPRESSION, description.getExpression());
		putIfNotNull(map, FORMAT_STRING, description.getFormatStringExpression());
		putIfNotNull(map, BACK_COLOR, description.getBackColorExpression());
		putIfNotNull(map, FORE_COLOR, description.getForeColorExpression());
		// Always written, so an implementation without a solve order still gives "0".
		map.put(SOLVE_ORDER, String.valueOf(description.getSolveOrder()));
		return map;
	}

	private static void putIfNotNull(Map<String, String> map, String key, String value) {
		if (null != value) {
			map.put(key, value);
		}
	}

	@Override
	public String getUniqueName() {
		return properties.get(NAME);
	}

	/**
	 * @param uniqueName the unique name of the member
	 */
	public void setUniqueName(String uniqueName) {
		properties.put(NAME, uniqueName);
	}

	@Override
	public String getExpression() {
		return properties.get(EXPRESSION);
	}

	/**
	 * @param expression the MDX expression of the member
	 */
	public void setExpression(String expression) {
		properties.put(EXPRESSION, expression);
	}

	@Override
	public String getFormatStringExpression() {
		return properties.get(FORMAT_STRING);
	}

	/**
	 * @param formatString the MDX expression of the format string, <code>null</code> for none
	 */
	public void setFormatStringExpression(String formatString) {
		set(FORMAT_STRING, formatString);
	}

	@Override
	public String getBackColorExpression() {
		return properties.get(BACK_COLOR);
	}

	@Override
	public String getForeColorExpression() {
		return properties.get(FORE_COLOR);
	}

	/**
	 * @return the solve order, 0 when none is given
	 * @throws NumberFormatException if the solve order is not an integer
	 */
	@Override
	public int getSolveOrder() {
		final String value = properties.get(SOLVE_ORDER);
		// The value is trimmed, so " 3 " gives 3. A non-integer text fails only here, when read,
		// not when it is stored.
		return null == value ? 0 : Integer.parseInt(value.trim());
	}

	/**
	 * @param visible <code>false</code> to hide the member from the lists of members
	 */
	public void setVisible(boolean visible) {
		// Stored as the MDX boolean literals in upper case.
		properties.put(VISIBLE, visible ? "TRUE" : "FALSE");
	}

	/**
	 * @param caption the caption of the member, <code>null</code> for none
	 */
	public void setCaption(String caption) {
		set(CAPTION, caption);
	}

	/**
	 * Sets a property, or removes it for a <code>null</code> value.
	 */
	protected void set(String key, String value) {
		// Removing the key keeps unset properties out of equals, hashCode and toString.
		if (null == value) {
			properties.remove(key);
		} else {
			properties.put(key, value);
		}
	}

	@Override
	public void validate() {
		// An empty name counts as missing, but a name of spaces passes.
		if (null == getUniqueName() || getUniqueName().isEmpty()) {
			throw new IllegalArgumentException("The calculated member has no name: " + properties);
		}
		if (null == getExpression() || getExpression().isEmpty()) {
			throw new IllegalArgumentException("The calculated member " + getUniqueName() + " has no expression");
		}
	}

	@Override
	public int hashCode() {
		// Must match equals: both use the whole property map.
		return properties.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Map equality ignores insertion order, so the same properties set in another order are
		// equal.
		return obj instanceof CalculatedMemberDescription
				&& properties.equals(((CalculatedMemberDescription) obj).properties);
	}

	@Override
	public String toString() {
		return "CalculatedMember " + properties;
	}

}
