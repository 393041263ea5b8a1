package com.syvirel.pivot.mdx.statement.impl;

import com.syvirel.pivot.mdx.statement.IRefreshStatement;

/**
 * The standard implementation of {@link IRefreshStatement}: <code>REFRESH ...</code>.
 */
public class RefreshStatement implements IRefreshStatement {

	/** What is refreshed, as written */
	protected final String id;

	/**
	 * Constructor.
	 * @param id what is refreshed, as written
	 */
	public RefreshStatement(CharSequence id) {
		// Converted to a String once. A null id throws NullPointerException here, and the text is
		// written back verbatim after "REFRESH ".
		this.id = id.toString();
	}

	@Override
	public StatementType getType() {
		return StatementType.REFRESH;
	}

	@Override
	public String toMdx() {
		return "REFRESH " + id;
	}

	@Override
	public String toString() {
		return toMdx();
	}

}
