package com.syvirel.fwk.util;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Builds messages from resource bundles.
 */
public class MessageUtil {

	private MessageUtil() {
	}

	/**
	 * Reads a message from a resource bundle and formats it with {@link MessageFormat}.
	 * Arguments missing from args are shown empty. If the bundle or the key is missing, the
	 * message is the key followed by the arguments.
	 *
	 * @param bundleName the base name of the resource bundle
	 * @param key the key of the message in the bundle
	 * @param args the arguments of the message
	 * @return the formatted message
	 */
	public static String formMessage(String bundleName, String key, Object... args) {
		String pattern;
		try {
			// The bundle is looked up in the default locale.
			pattern = ResourceBundle.getBundle(bundleName).getString(key);
		} catch (MissingResourceException e) {
			// Fallback message: key "err.x" with arguments 1 and "a" gives "err.x 1 a".
			StringBuilder sb = new StringBuilder(String.valueOf(key));
			if (args != null) {
				for (Object arg : args) {
					sb.append(' ').append(arg);
				}
			}
			return sb.toString();
		}
		// A malformed pattern from the bundle throws IllegalArgumentException here.
		final MessageFormat format = new MessageFormat(pattern);
		// Arguments the caller did not give are shown empty
		final int count = format.getFormatsByArgumentIndex().length;
		final Object[] a = args == null ? new Object[0] : args;
		// The copy is padded with nulls, and the loop below replaces them with "": ["a"] with a
		// count of 3 becomes ["a", "", ""].
		final Object[] all = a.length >= count ? a : Arrays.copyOf(a, count, Object[].class);
		for (int i = a.length; i < all.length; i++) {
			all[i] = "";
		}
		return format.format(all);
	}
}
