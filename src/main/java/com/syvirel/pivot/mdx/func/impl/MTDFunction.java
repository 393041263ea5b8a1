/*
 * Registers the Mtd function as a fixed period-to-date definition bound to the month time level
 * type, passing Type.MEMBER.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.statement.Type;

public class MTDFunction extends AFunction{

	private static final long serialVersionUID = 4514413520100737798L;

	public MTDFunction() {
		super("Mtd");
		registerDefinition(new FixedPeriodToDateFunctionDefinition("Mtd", ILevelInfo.LevelType.TIME_MONTHS, Type.MEMBER));
	}

}
