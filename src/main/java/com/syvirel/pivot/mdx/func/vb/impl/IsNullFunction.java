package com.syvirel.pivot.mdx.func.vb.impl;

import com.syvirel.pivot.mdx.func.impl.IsEmptyFunction;

/**
 * Dedicated implementation of the {@code IsNull} function. The function returns true, if the value is {@code null}
 *
 */
public class IsNullFunction extends IsEmptyFunction {

    /**
     * Serial UID.
     */
    private static final long serialVersionUID = 975397498053508055L;

    /**
     * Constructor.
     */
    public IsNullFunction() {
        // Only the function name differs; the behaviour comes entirely from IsEmptyFunction.
        super("IsNull");
    }
}
