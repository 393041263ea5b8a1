package com.syvirel.pivot.mdx.statement.impl;

import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IWhenClause;

/**
 * The standard implementation of {@link IWhenClause}
 */
public class WhenClause implements IWhenClause {

	/** Then expression */
	protected IExpression then;

	/** When expression */
	protected IExpression when;

	/**
	 * Constructor
	 * @param when When expression {@link IExpression}
	 * @param then Then expression {@link IExpression}
	 */
	public WhenClause(IExpression when, IExpression then) {
		super();
		this.when = when;
		this.then = then;
	}

	/* (non-Javadoc)
	 * @see com.syvirel.pivot.mdx.statement.IWhenClause#getThen()
	 */
	@Override
	public IExpression getThen() {
		return then;
	}

	/* (non-Javadoc)
	 * @see com.syvirel.pivot.mdx.statement.IWhenClause#getWhen()
	 */
	@Override
	public IExpression getWhen() {
		return when;
	}

	/* (non-Javadoc)
	 * @see com.syvirel.pivot.mdx.statement.IWhenClause#toMdx()
	 */
	@Override
	public String toMdx() {

		// Prints "WHEN <when> THEN <then>". Both expressions must be non-null when toMdx() is
		// called.
		StringBuilder sb = new StringBuilder();

		sb.append("WHEN");
		sb.append(" ");
		sb.append(when.toMdx());
		sb.append(" THEN ");
		sb.append(then.toMdx());

		return sb.toString();
	}

}
