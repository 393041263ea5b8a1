/*
 * Tests whether a value reads as a date: numbers are rejected outright, and anything else passes
 * when DateHelper converts it to non-null without throwing MdxException.
 */
package com.syvirel.pivot.mdx.func.vb.impl;

import com.syvirel.pivot.mdx.MdxException;

/**
 * Dedicated implementation of the {@code IsDate} function.
 *
 */
public class IsDateFunction extends APredicateFunction {
	/** Serial UID */
	private static final long serialVersionUID = -3061884099681509526L;

	/**
	 * Constructor.
	 */
	public IsDateFunction() {
		super("IsDate");
	}

	@Override
	protected boolean match(final Object value) {

		if (value instanceof Number) {
			return false;
		}

		try {
			return ConversionFunctions.DateHelper.convert(value) != null;
		} catch (MdxException e) {
			return false;
		}
	}
}
