package com.syvirel.pivot.mdx.statement.impl;

import com.syvirel.pivot.mdx.statement.IDrillthroughStatement;
import com.syvirel.pivot.mdx.statement.IReturnColumn;
import com.syvirel.pivot.mdx.statement.ISelectStatement;

import java.util.List;

/**
 * The standard implementation of {@link IDrillthroughStatement}:
 * <code>DRILLTHROUGH [MAXROWS n] [FIRSTROW n] select [RETURN column, ...]</code>.
 */
public class DrillthroughStatement implements IDrillthroughStatement {

	/** MAXROWS, may be <code>null</code> */
	protected final Integer maxRows;

	/** FIRSTROW, may be <code>null</code> */
	protected final Integer firstRow;

	/** The select statement */
	protected final ISelectStatement select;

	/** RETURN columns, <code>null</code> without RETURN clause */
	protected final List<IReturnColumn> returns;

	/**
	 * Constructor.
	 * @param maxRows MAXROWS, may be <code>null</code>
	 * @param firstRow FIRSTROW, may be <code>null</code>
	 * @param select the select statement
	 * @param returns RETURN columns, <code>null</code> without RETURN clause
	 */
	public DrillthroughStatement(Integer maxRows, Integer firstRow, ISelectStatement select, List<IReturnColumn> returns) {
		this.maxRows = maxRows;
		this.firstRow = firstRow;
		this.select = select;
		this.returns = returns;
	}

	@Override
	public StatementType getType() {
		return StatementType.DRILLTHROUGH;
	}

	@Override
	public Integer getMaxRows() {
		return maxRows;
	}

	@Override
	public Integer getFirstRow() {
		return firstRow;
	}

	@Override
	public ISelectStatement getSelect() {
		return select;
	}

	@Override
	public List<IReturnColumn> getReturns() {
		return returns;
	}

	@Override
	public String toMdx() {
		StringBuilder sb = new StringBuilder("DRILLTHROUGH ");
		if (null != maxRows) {
			// For example, maxRows 100 and firstRow 10 write "DRILLTHROUGH MAXROWS 100 FIRSTROW 10
			// SELECT ...".
			sb.append("MAXROWS ").append(maxRows).append(' ');
		}
		if (null != firstRow) {
			sb.append("FIRSTROW ").append(firstRow).append(' ');
		}
		sb.append(select.toMdx());
		// An empty list writes no RETURN clause, like null. The line separator is the platform's,
		// so the text differs between systems.
		if (null != returns && !returns.isEmpty()) {
			sb.append(System.lineSeparator()).append(" RETURN ");
			for (int i = 0; i < returns.size(); i++) {
				if (i > 0) {
					sb.append(", ");
				}
				sb.append(returns.get(i).toMdx());
			}
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return toMdx();
	}

}
