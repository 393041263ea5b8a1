package com.syvirel.fwk.format;

/**
 * Turns a value into text.
 */
public interface IFormatter {

	/**
	 * @param value the value to format
	 * @return the text of the value
	 */
	String format(Object value);
}
