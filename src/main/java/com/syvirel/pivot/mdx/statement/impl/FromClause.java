package com.syvirel.pivot.mdx.statement.impl;

import com.syvirel.pivot.mdx.statement.IFromClause;
import com.syvirel.pivot.mdx.statement.IIdentifier;
import com.syvirel.pivot.mdx.statement.ISubSelect;

/**
 * The standard implementation of {@link IFromClause}.
 */
public class FromClause implements IFromClause {

	/** Cube named by the clause, or <code>null</code> */
	protected final IIdentifier cube;

	/** Sub-select of the clause, or <code>null</code> */
	protected final ISubSelect subSelect;

	/**
	 * Constructor of a clause naming a cube.
	 * @param cube the cube identifier
	 */
	public FromClause(IIdentifier cube) {
		// The two constructors always leave exactly one of cube and subSelect set; every method
		// below relies on that and reads the sub-select whenever cube is null.
		this.cube = cube;
		this.subSelect = null;
	}

	/**
	 * Constructor of a clause with a sub-select.
	 * @param subSelect the sub-select
	 */
	public FromClause(ISubSelect subSelect) {
		this.cube = null;
		this.subSelect = subSelect;
	}

	@Override
	public String getCube() {
		if (null != cube) {
			return cube.getValue();
		}
		// The cube of a sub-select is the one of its own FROM clause
		return subSelect.getFromClause().getCube();
	}

	@Override
	public ISubSelect getSubSelect() {
		return subSelect;
	}

	@Override
	public String toMdx() {
		return null != cube ? cube.toMdx() : subSelect.toMdx();
	}

	@Override
	public String toString() {
		return toMdx();
	}

}
