package com.syvirel.fwk.format.impl;

import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.format.IFormatter;
import com.syvirel.fwk.format.IPatternFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats dates with a {@link SimpleDateFormat} pattern. Values that are not dates are formatted
 * with {@link String#valueOf(Object)}. Registered under the key {@value #PLUGIN_KEY} in the
 * extended plugin of {@link IFormatter}.
 */
@QuartetExtendedPluginValue(intf = IFormatter.class, key = DateFormatter.PLUGIN_KEY)
public class DateFormatter implements IPatternFormatter {

	/** Key of this formatter in the extended plugin of {@link IFormatter} */
	public static final String PLUGIN_KEY = "DATE";

	/** The pattern */
	protected final String pattern;

	/** The locale of the names of months and days */
	protected final Locale locale;

	/** SimpleDateFormat is not thread safe: one per thread */
	protected final ThreadLocal<SimpleDateFormat> format;

	/**
	 * @param locale the locale of the names of months and days (default locale if null)
	 * @param pattern the {@link SimpleDateFormat} pattern
	 */
	public DateFormatter(Locale locale, String pattern) {
		// The default locale is read once, here; later changes to the default do not reach this
		// formatter.
		this.locale = locale == null ? Locale.getDefault() : locale;
		this.pattern = pattern;
		// Fails now on a wrong pattern
		new SimpleDateFormat(pattern, this.locale);
		// Each thread builds its own instance on its first format call and keeps it for the life
		// of the thread.
		this.format = ThreadLocal.withInitial(() -> new SimpleDateFormat(pattern, this.locale));
	}

	@Override
	public String format(Object value) {
		if (value instanceof Date) {
			// The per-thread instance is reused, so threads never share a SimpleDateFormat.
			return format.get().format((Date) value);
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
		return "DateFormatter[" + pattern + "]";
	}
}
