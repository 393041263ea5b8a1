package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;

/**
 * Implements the MDX function BottomSum(Set, Value, Numeric)
 *
 */
public class BottomSumFunction extends AFunction {

	/**a serial VersionUID matching separate compilations of this class*/
	private static final long serialVersionUID = -6474435175825131975L;

	public BottomSumFunction() {
		super("BottomSum");
		// The shared sum definition is parameterized by this function's name and the bottom
		// comparator from FunctionUtil.
		registerDefinition(new TopBottomSumFunctionDefinition("BottomSum", FunctionUtil.getBottomComparator()));
	}

}
