package com.selsaren.util.impl;

import java.util.Map;

/**
 * Static helpers on strings.
 */
public class QfsStrings {

	/** Utility class */
	protected QfsStrings() {
	}

	/**
	 * Replaces each <code>%{name}</code> of the template by the string form of the value mapped to
	 * <code>name</code>.
	 *
	 * @param template the template
	 * @param values the values by name
	 * @return the formatted string
	 * @throws IllegalArgumentException if a name of the template has no value, or a placeholder is
	 *         not closed
	 */
	public static String format(String template, Map<String, ?> values) {
		final StringBuilder sb = new StringBuilder(template.length());
		int from = 0;
		int start;
		// There is no escape for a literal "%{". Values put in are not scanned again.
		while ((start = template.indexOf("%{", from)) >= 0) {
			// The first closing brace ends the name. In "%{a%{b}" the name is "a%{b", and a name
			// cannot hold '}'.
			final int end = template.indexOf('}', start + 2);
			if (end < 0) {
				throw new IllegalArgumentException("Unclosed placeholder at " + start + " in " + template);
			}
			final String name = template.substring(start + 2, end);
			// containsKey rather than a null test, so a name mapped to null is allowed and writes
			// "null".
			if (!values.containsKey(name)) {
				throw new IllegalArgumentException("No value for the placeholder '" + name + "'");
			}
			sb.append(template, from, start).append(values.get(name));
			// With x mapped to 1, "x=%{x}!" gives "x=1!".
			from = end + 1;
		}
		// Copies the text after the last placeholder, or the whole template if it has none.
		return sb.append(template, from, template.length()).toString();
	}

	/**
	 * Joins the parts with the separator. Each separator or escape character inside a part is
	 * preceded by the escape character, so that the parts can be read back:
	 * <code>joinAndEscape('@', '/', "a@b", "c")</code> gives <code>a/@b@c</code>.
	 *
	 * @param separator the separator written between two parts
	 * @param escape the escape character
	 * @param parts the parts to join
	 * @return the joined string
	 */
	public static String joinAndEscape(char separator, char escape, String... parts) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			final String part = parts[i];
			for (int c = 0; c < part.length(); c++) {
				final char ch = part.charAt(c);
				// The escape character is escaped too, so a reader can tell an escaped separator
				// from a part ending with the escape. With escape '/', "a/b" is written "a//b".
				if (ch == separator || ch == escape) {
					sb.append(escape);
				}
				sb.append(ch);
			}
		}
		// No parts give an empty string. An empty part gives two separators side by side.
		return sb.toString();
	}
}
