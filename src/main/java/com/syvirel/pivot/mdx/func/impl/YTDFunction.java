/*
 * Registers the Ytd function as a fixed period-to-date definition tied to the TIME_YEARS level
 * type, with type MEMBER.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.statement.Type;

public class YTDFunction extends AFunction {
	
	private static final long serialVersionUID = -2233907179133041624L;

	public YTDFunction() {
		super("Ytd");
		registerDefinition(new FixedPeriodToDateFunctionDefinition("Ytd", ILevelInfo.LevelType.TIME_YEARS, Type.MEMBER));
	}

}
