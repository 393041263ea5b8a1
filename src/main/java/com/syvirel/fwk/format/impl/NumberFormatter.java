package com.syvirel.fwk.format.impl;

import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.format.IFormatter;
import com.syvirel.fwk.format.IPatternFormatter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Formats numbers with a {@link DecimalFormat} pattern. Values that are not numbers are formatted
 * with {@link String#valueOf(Object)}. Registered under the key {@value #PLUGIN_KEY} in the
 * extended plugin of {@link IFormatter}.
 */
@QuartetExtendedPluginValue(intf = IFormatter.class, key = NumberFormatter.PLUGIN_KEY)
public class NumberFormatter implements IPatternFormatter {

	/** Key of this formatter in the extended plugin of {@link IFormatter} */
	public static final String PLUGIN_KEY = "NUMBER";

	/** The pattern */
	protected final String pattern;

	/** The locale of the symbols */
	protected final Locale locale;

	/** The name of the measure whose values are formatted (may be null) */
	protected final String measureName;

	/** DecimalFormat is not thread safe: one per thread */
	protected final ThreadLocal<DecimalFormat> format;

	/**
	 * @param locale the locale of the symbols (default locale if null)
	 * @param pattern the {@link DecimalFormat} pattern
	 */
	public NumberFormatter(Locale locale, String pattern) {
		// No measure name, so toString shows only the pattern.
		this(locale, pattern, null);
	}

	/**
	 * @param locale the locale of the symbols (default locale if null)
	 * @param pattern the {@link DecimalFormat} pattern
	 * @param measureName the name of the measure whose values are formatted (may be null)
	 */
	public NumberFormatter(Locale locale, String pattern, String measureName) {
		// The default locale is read once, here; later changes to the default do not reach this
		// formatter.
		this.locale = locale == null ? Locale.getDefault() : locale;
		this.pattern = pattern;
		this.measureName = measureName;
		// Fails now on a wrong pattern
		new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(this.locale));
		// Each thread builds its own DecimalFormat, with the symbols of the locale, on its first
		// format call.
		this.format = ThreadLocal.withInitial(() -> new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(this.locale)));
	}

	@Override
	public String format(Object value) {
		if (value instanceof Number) {
			// Any Number subclass goes through the pattern, with the decimal and grouping symbols
			// of the locale.
			return format.get().format(value);
		}
		// Null stays null instead of becoming the string "null".
		return value == null ? null : String.valueOf(value);
	}

	@Override
	public String getPattern() {
		return pattern;
	}

	@Override
	public String toString() {
		// The measure name appears only when it was given, for example "NumberFormatter[#,##0.00,
		// Price]".
		return "NumberFormatter[" + pattern + (measureName == null ? "" : ", " + measureName) + "]";
	}
}
