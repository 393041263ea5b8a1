package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;

/**
 * <p>Produces a subset of tuples from a set with a specified combined percentage of a numeric tuple
 * expression and where the tuples are initially sorted in descending order.</p>
 * 
 * <p>Signature : <pre> TopPercent( Set_Expression, Numeric_Expression, Percentage ) </pre></p>
 *
 */
public class TopPercentFunction extends AFunction {

	/** Serial Version UID */
	private static final long serialVersionUID = 2028218452899244197L;

	/**
	 * Constructor for the function.
	 */
	public TopPercentFunction() {
		super("TopPercent");
		// The shared percent definition does the work. This class only supplies the name and
		// FunctionUtil.getTopComparator().
		registerDefinition(new TopBottomPercentFunctionDefinition("TopPercent", FunctionUtil.getTopComparator()));
	}
	
}
