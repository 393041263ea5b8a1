/*
 * Upper-cases a value's string form as a string-to-string conversion, using the default locale;
 * null input returns null rather than the text "null" that String.valueOf would give.
 */
package com.syvirel.pivot.mdx.func.vb.impl;

import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.statement.Type;

/**
 * Dedicated implementation of the {@code UCase} function.
 */
public class UCaseFunction extends ConversionFunctions.AConversionFunction<String> {

    /**
     * Serial UID
     */
    private static final long serialVersionUID = -2752580864800559091L;

    /**
     * Constructor.
     */
    public UCaseFunction() {
        super("UCase", Type.STRING, Type.STRING);
    }

    @Override
    protected String convert(Object from) throws MdxException {

        if (null == from) {
            return null;
        }

        return String.valueOf(from).toUpperCase();
    }
}
