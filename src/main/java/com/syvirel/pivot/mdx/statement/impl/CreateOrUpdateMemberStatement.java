package com.syvirel.pivot.mdx.statement.impl;

import com.syvirel.pivot.mdx.statement.IFormulaSpecification;

/**
 * A <code>CREATE [HIDDEN] MEMBER</code> or <code>UPDATE [HIDDEN] MEMBER</code> statement.
 */
public class CreateOrUpdateMemberStatement extends CreateStatement {

	/** <code>true</code> for an UPDATE */
	protected final boolean update;

	/** HIDDEN flag */
	protected final boolean hidden;

	/**
	 * Constructor.
	 * @param formula the definition
	 * @param update <code>true</code> for an UPDATE, <code>false</code> for a CREATE
	 * @param hidden HIDDEN flag
	 */
	public CreateOrUpdateMemberStatement(IFormulaSpecification formula, boolean update, boolean hidden) {
		super(formula);
		this.update = update;
		this.hidden = hidden;
	}

	@Override
	public StatementType getType() {
		// The flag changes the reported type, so code switching on getType sees an UPDATE MEMBER
		// as UPDATE, not CREATE.
		return update ? StatementType.UPDATE : StatementType.CREATE;
	}

	@Override
	public boolean isHidden() {
		return hidden;
	}

	@Override
	public String toMdx() {
		// The formula writes "MEMBER name AS ...", so both flags give "UPDATE HIDDEN MEMBER ...".
		return (update ? "UPDATE " : "CREATE ") + (hidden ? "HIDDEN " : "") + formula.toMdx();
	}

}
