/*
 * Lower-cases a value's string form as a string-to-string conversion, using the default locale;
 * null input returns null rather than the text "null" that String.valueOf would give.
 */
package com.syvirel.pivot.mdx.func.vb.impl;

import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.statement.Type;

/**
 * Dedicated implementation of the {@code LCase} function.
 *
 */
public class LCaseFunction extends ConversionFunctions.AConversionFunction<String> {

    /** Serial UID */
	private static final long serialVersionUID = -432802331086875976L;

	/**
     * Constructor.
     */
    public LCaseFunction() {
        super("LCase", Type.STRING, Type.STRING);
    }

    @Override
    protected String convert(Object from) throws MdxException {

        if (null == from) {
            return null;
        }

        return String.valueOf(from).toLowerCase();
    }
}
