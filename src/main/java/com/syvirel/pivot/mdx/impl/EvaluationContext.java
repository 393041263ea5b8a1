/*
 * Wraps an IPlanContext and forwards each plan lookup for an expression, together with its
 * exact-match flag, to that wrapped plan context unchanged.
 */
package com.syvirel.pivot.mdx.impl;

import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IPlanContext;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.statement.IExpression;

public class EvaluationContext extends ADelegatingExecutionContext<IPlanContext> implements IEvaluationContext {

	public EvaluationContext(IPlanContext planContext) {
		super(planContext);
	}

	@Override
	public ISet getPlan(IExpression expression, boolean exactMatch) {
		return delegate.getPlan(expression, exactMatch);
	}

}
