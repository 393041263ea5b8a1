package com.syvirel.pivot.mdx;

/**
 * Executor of an MDX statement that parses the statement before running it.
 *
 * @param <R> type of the result of the execution
 */
public interface IExecutorStatementParser<R> {

	/**
	 * Parses the statement of this executor.
	 *
	 * @throws MdxException if the statement cannot be parsed
	 */
	void parse() throws MdxException;

	/**
	 * @return the result of the execution
	 */
	R getResult();

}
