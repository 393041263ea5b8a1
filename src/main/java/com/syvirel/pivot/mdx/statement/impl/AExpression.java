package com.syvirel.pivot.mdx.statement.impl;

import com.syvirel.pivot.mdx.statement.IExpression;

/**
 * Base class of the expressions: their string form is their MDX text.
 */
public abstract class AExpression implements IExpression {

	@Override
	public String toString() {
		// Logs and debuggers show the MDX text, so every subclass must give a usable toMdx.
		return toMdx();
	}

}
