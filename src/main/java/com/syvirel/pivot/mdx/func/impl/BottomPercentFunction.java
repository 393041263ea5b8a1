package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;

/**
 * <p>Implements the MDX function BottomPercent(Set, Percentage, Numeric)</p>
 *
 */
public class BottomPercentFunction extends AFunction {

	/**a serial VersionUID matching separate compilations of this class*/
	private static final long serialVersionUID = -3048948419725649229L;

	public BottomPercentFunction() {
		super("BottomPercent");
		// The shared percent definition is parameterized by this function's name and the bottom
		// comparator from FunctionUtil.
		registerDefinition(new TopBottomPercentFunctionDefinition("BottomPercent", FunctionUtil.getBottomComparator()));
	}

}
