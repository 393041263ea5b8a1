package com.syvirel.pivot.mdx;

import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.statement.IExpression;

/**
 * Execution context used while a query is evaluated; it reads the plans built in the
 * {@link IPlanContext}.
 */
public interface IEvaluationContext extends IExecutionContext {

	/**
	 * @param expression a planned expression
	 * @param exactMatch whether only an exact plan is wanted
	 * @return the set planned for the expression, <code>null</code> if none
	 */
	ISet getPlan(IExpression expression, boolean exactMatch);

}
