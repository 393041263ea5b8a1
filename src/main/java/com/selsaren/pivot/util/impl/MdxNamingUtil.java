package com.selsaren.pivot.util.impl;

/**
 * MDX naming: names are quoted between brackets, a closing bracket inside a name being doubled
 * (<code>a]b</code> gives <code>[a]]b]</code>), and unique names join quoted names with dots
 * (<code>[Dim].[Hier].[Member]</code>).
 */
public class MdxNamingUtil {

	/** Opening quote of an MDX name */
	protected static final char OPENING_QUOTE = '[';

	/** Closing quote of an MDX name */
	protected static final char CLOSING_QUOTE = ']';

	/** Separator of the quoted names in a unique name */
	protected static final char SEPARATOR = '.';

	/** Name of the measures dimension */
	protected static final String MEASURES = "Measures";

	/** Utility class, extended by the MDX utilities */
	protected MdxNamingUtil() {
	}

	/**
	 * Quotes each name and joins them with dots: <code>quote("Measures", "Count")</code> gives
	 * <code>[Measures].[Count]</code>.
	 *
	 * @param names the names to quote
	 * @return the unique name
	 */
	public static String quote(String... names) {
		final StringBuilder sb = new StringBuilder();
		// No names gives an empty string, and one name gives no dot.
		for (int i = 0; i < names.length; i++) {
			if (i > 0) {
				sb.append(SEPARATOR);
			}
			quoteAndAppend(names[i], sb);
		}
		return sb.toString();
	}

	/**
	 * Unique name of a hierarchy: <code>[Dimension].[Hierarchy]</code>, except for the hierarchy
	 * of the Measures dimension, whose unique name is <code>[Measures]</code>.
	 *
	 * @param dimension the name of the dimension
	 * @param hierarchy the name of the hierarchy
	 * @return the unique name of the hierarchy
	 */
	public static String hierarchyUniqueName(String dimension, String hierarchy) {
		// The match on "Measures" is case sensitive, and the hierarchy name is then ignored.
		return MEASURES.equals(dimension) ? quote(MEASURES) : quote(dimension, hierarchy);
	}

	/**
	 * Appends the quoted name to the builder.
	 *
	 * @param name the name to quote
	 * @param sb the builder to append to
	 * @return the builder
	 */
	public static StringBuilder quoteAndAppend(String name, StringBuilder sb) {
		sb.append(OPENING_QUOTE);
		for (int i = 0; i < name.length(); i++) {
			final char c = name.charAt(i);
			sb.append(c);
			// Doubling keeps a bracket inside the name from ending it: a]b is written [a]]b].
			if (c == CLOSING_QUOTE) {
				sb.append(CLOSING_QUOTE);
			}
		}
		return sb.append(CLOSING_QUOTE);
	}

	/**
	 * Removes the quotes of the names of an MDX expression and undoes the doubled closing
	 * brackets inside them: <code>[Dim].[a]]b]</code> gives <code>Dim.a]b</code>. Text outside the
	 * brackets is kept as it is.
	 *
	 * @param quoted the quoted expression
	 * @return the unquoted expression
	 */
	public static StringBuilder unquote(String quoted) {
		// A name whose closing bracket is missing keeps everything up to the end. No error is
		// raised.
		final StringBuilder sb = new StringBuilder(quoted.length());
		boolean inName = false;
		for (int i = 0; i < quoted.length(); i++) {
			final char c = quoted.charAt(i);
			if (!inName) {
				if (c == OPENING_QUOTE) {
					inName = true;
				} else {
					// A closing bracket outside a name is copied as it is.
					sb.append(c);
				}
			} else if (c == CLOSING_QUOTE) {
				// A closing bracket that is the last character ends the name.
				if (i + 1 < quoted.length() && quoted.charAt(i + 1) == CLOSING_QUOTE) {
					// A doubled closing bracket stands for one bracket of the name.
					sb.append(CLOSING_QUOTE);
					// Skips the second bracket of the pair, so it cannot end the name.
					i++;
				} else {
					inName = false;
				}
			} else {
				sb.append(c);
			}
		}
		return sb;
	}
}
