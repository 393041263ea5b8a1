/*
 * Registers the Wtd function as a fixed period-to-date definition tied to the TIME_WEEKS level
 * type, with type MEMBER.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.statement.Type;

public class WTDFunction extends AFunction {

	private static final long serialVersionUID = 408418745659865614L;

	public WTDFunction() {
		super("Wtd");
		registerDefinition(new FixedPeriodToDateFunctionDefinition("Wtd", ILevelInfo.LevelType.TIME_WEEKS, Type.MEMBER));
	}

}
