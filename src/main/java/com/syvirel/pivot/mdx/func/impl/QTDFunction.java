/*
 * Registers Qtd as a single fixed period-to-date definition tied to the quarter level type,
 * handing it Type.MEMBER; the definition does all resolving and evaluating.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.statement.Type;

/**
 * Implements the MDX <b>QTD</b> function.
 */
public class QTDFunction extends AFunction {

	private static final long serialVersionUID = -366755953428795753L;

	public QTDFunction() {
		super("Qtd");

		registerDefinition(new FixedPeriodToDateFunctionDefinition("Qtd", ILevelInfo.LevelType.TIME_QUARTERS, Type.MEMBER));
	}

}
