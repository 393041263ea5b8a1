package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;

/**
 * <p>Sorts a set and returns the top <i>n</i> elements whose cumulative total is at least a specified
 * amount.</p>
 * 
 * <p>The top sum function sorts a set in descending order and then returns the top values
 * whose total is at least the specified value.</p>
 * 
 * <p>Signature: <pre> TopSum( Set_Expression, Value, Numeric_Expression ). </pre></p>
 * 
 *
 */
public class TopSumFunction extends AFunction {

	/** Serial Version UID */
	private static final long serialVersionUID = -6704467765288868663L;
	
	/**
	 * Constructor for the function.
	 */
	public TopSumFunction() {
		super("TopSum");
		// The shared sum definition does the work. This class only supplies the name and
		// FunctionUtil.getTopComparator().
		registerDefinition(new TopBottomSumFunctionDefinition("TopSum", FunctionUtil.getTopComparator()));
	}
	

}
