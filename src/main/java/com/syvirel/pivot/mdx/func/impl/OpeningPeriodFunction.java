/*
 * Registers one Opening/Closing definition named OpeningPeriod with opening set to true, so its
 * descendant lookups use index 0.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.func.base.impl.AFunction;

/**
 * {@link IFunction} for OpeningPeriod
 */
public class OpeningPeriodFunction extends AFunction {

	private static final long serialVersionUID = -8398928901842595232L;
	
	/**
	 * Constructor. 
	 */
	public OpeningPeriodFunction() {
		super("OpeningPeriod");
		registerDefinition(new OpeningClosingPeriodFunctionDefinition("OpeningPeriod", true));
	}

}
