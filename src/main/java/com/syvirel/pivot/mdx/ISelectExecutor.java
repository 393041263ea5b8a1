package com.syvirel.pivot.mdx;

import com.syvirel.pivot.mdx.statement.ISelectStatement;

/**
 * Executor of an MDX SELECT statement.
 *
 * @param <R> type of the result of the execution
 */
public interface ISelectExecutor<R> extends IExecutorStatementParser<R> {

	/**
	 * @return the MDX text of the query
	 */
	String getMdx();

	/**
	 * @return the statement executed; once resolved, the resolved statement
	 */
	ISelectStatement getStatement();

}
