/*
 * Registers the CrossJoin function with one definition that uses function-call syntax; argument
 * folding, planning and evaluation happen in CrossjoinFunctionDefinition.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.statement.Syntax;

public class CrossjoinFunction extends AFunction {

	/** Serial Version UID */
	private static final long serialVersionUID = 6035164179310976890L;

	/**
	 * Constructor
	 */
	public CrossjoinFunction() {
		super("CrossJoin");
		
		registerDefinition(new CrossjoinFunctionDefinition("CrossJoin", Syntax.Function));
	}
	
}
