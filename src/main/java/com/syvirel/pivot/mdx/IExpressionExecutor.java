package com.syvirel.pivot.mdx;

/**
 * Executes MDX expressions (plans or evaluates them) within a context.
 *
 * @param <C> type of the execution context
 * @param <V> type of the result of the visit of an expression
 */
public interface IExpressionExecutor<C extends IExecutionContext, V> {

	/**
	 * @return the execution context
	 */
	C getContext();

	/**
	 * @return the visitor that executes expressions
	 */
	IExpressionVisitor<V> getVisitor();

}
