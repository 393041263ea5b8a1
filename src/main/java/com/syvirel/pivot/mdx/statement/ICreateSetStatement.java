package com.syvirel.pivot.mdx.statement;

/**
 * A CREATE SET statement.
 */
public interface ICreateSetStatement extends ICreateStatement {

	/**
	 * When a named set is evaluated.
	 */
	enum EvaluationType {
		/** Once, at creation */
		STATIC,
		/** In each query */
		DYNAMIC
	}

	/**
	 * @return the evaluation type, or <code>null</code> if not given
	 */
	EvaluationType getEvaluationType();

}
