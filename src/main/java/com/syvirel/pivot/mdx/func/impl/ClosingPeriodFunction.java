package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.func.base.impl.AFunction;

/**
 * {@link IFunction} Implementation.<br>
 * Implementation of the <code>ClosingPeriod</code> function.
 * 
 */
public class ClosingPeriodFunction extends AFunction {

    /**
     * Generated serialVersionUid
     */
    private static final long serialVersionUID = -3169412851875608997L;

    /**
     * Default constructor
     */
    public ClosingPeriodFunction() {
        super("ClosingPeriod");
        
        // The shared opening/closing definition is set up with false for ClosingPeriod.
        registerDefinition(new OpeningClosingPeriodFunctionDefinition("ClosingPeriod", false));
    }
}
