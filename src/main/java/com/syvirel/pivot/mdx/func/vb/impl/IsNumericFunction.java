/*
 * Tests whether a value is numeric: null and Number instances pass, and any other value passes
 * only when its whole string form parses with the default-locale NumberFormat.
 */
package com.syvirel.pivot.mdx.func.vb.impl;

import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Dedicated implementation of the {@code IsNumeric} function.
 *
 */
public class IsNumericFunction extends APredicateFunction {
	/** Serial UID */
	private static final long serialVersionUID = 1276394175654400482L;

	/**
	 * Constructor.
	 */
	public IsNumericFunction() {
		super("IsNumeric");
	}

	@Override
	protected boolean match(final Object v) {

		if (v == null) {
			return true;
		} else if (v instanceof Number) {
			return true;
		} else {
			final String stringValue = String.valueOf(v);
			final NumberFormat formatter = NumberFormat.getInstance();
			final ParsePosition pos = new ParsePosition(0);
			final Number num = formatter.parse(stringValue, pos);
			// A partial parse fails; for example, "12abc" yields 12 but stops at index 2 of 5.
			return num != null && stringValue.length() == pos.getIndex();
		}
	}
}
