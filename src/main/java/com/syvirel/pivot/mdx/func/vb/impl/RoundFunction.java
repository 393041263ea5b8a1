package com.syvirel.pivot.mdx.func.vb.impl;

import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.statement.Type;

/**
 * Dedicated implementation of the {@code Round} function.
 */
public class RoundFunction extends ConversionFunctions.AConversionFunction<Number> {

    /** Serial UID */
    private static final long serialVersionUID = 2598155167623723575L;

    /**
     * Constructor.
     */
    public RoundFunction() {
        super("Round", Type.NUMERIC, Type.NUMERIC);
    }

    @Override
    protected Number convert(Object from) throws MdxException {

        if (null == from) {
            return null;
        }

        // Raise an assertion if the function is evaluated with a non numeric value
        assert from instanceof Number : "Expected number but was " + from.getClass().getSimpleName() + ": " + from;

        // Byte, Short and other Number types fall through to the double rounding below.
        Number n = (Number) from;

        // Idempotency on integers
        if (n instanceof Integer || n instanceof Long) {
            return n;
        }

        // Handle float
        if (n instanceof Float)
            return Math.round((Float) n);


        // Rounds half up, e.g. 2.5 gives 3 and -2.5 gives -2; the result is a Long, while floats
        // give an Integer.
        return Math.round(n.doubleValue());
    }
}
