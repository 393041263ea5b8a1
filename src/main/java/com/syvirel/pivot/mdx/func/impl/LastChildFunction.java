package com.syvirel.pivot.mdx.func.impl;

/**
 * Implementation of <code>LASTCHILD</code> MDX function.
 * @see NthChildFunction
 */
public class LastChildFunction extends NthChildFunction {

    private static final long serialVersionUID = -3120614655781352697L;

	/**
     * Constructor.
     */
    public LastChildFunction() {
        // The fixed index -1 is passed to NthChildFunction to select the last child.
        super("LastChild", -1);
    }

}
