package com.syvirel.pivot.mdx.statement;

/**
 * An MDX statement.
 */
public interface IStatement {

	/**
	 * Kinds of statements.
	 */
	enum StatementType {
		/** SELECT */
		SELECT,
		/** DRILLTHROUGH */
		DRILLTHROUGH,
		/** CREATE */
		CREATE,
		/** UPDATE */
		UPDATE,
		/** DROP */
		DROP,
		/** REFRESH */
		REFRESH
	}

	/**
	 * @return the kind of statement
	 */
	StatementType getType();

	/**
	 * @return the MDX text of the statement
	 */
	String toMdx();

}
