/*
 * Filters tuples by evaluating a boolean expression with each tuple's members set in an evaluation
 * context taken when the filter is built. Calls must go beginFilter, then check for each tuple,
 * then endFilter, because begin pushes the stored state and end pops it.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.pivot.mdx.ExecutionFlag;
import com.syvirel.pivot.mdx.IContextBase;
import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.IFilter;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.statement.IExpression;

public class BooleanFilter implements IFilter {
	
	protected final IExpressionEvaluator evaluator;
	protected final IExpression expression;
	protected final IContextBase.IContextState context;

	public BooleanFilter(IExpressionEvaluator evaluator, IExpression expression) {
		this.evaluator = evaluator;
		// The context state is taken at construction and kept for beginFilter to push later.
		this.context = ((IEvaluationContext) evaluator.getContext()).snapshot();
		this.expression = expression;
	}

	@Override
	public void beginFilter() {
		IEvaluationContext eContext = (IEvaluationContext) evaluator.getContext();
		eContext.push(this.context);
		// On top of the pushed state, optimization execution flags are cleared and VALUE_EXECUTION
		// is set before any check runs.
		eContext.clearOptimizationExecutionFlags();
		eContext.set(ExecutionFlag.VALUE_EXECUTION, true);
	}

	@Override
	public void endFilter() {
		((IEvaluationContext) evaluator.getContext()).pop();
	}

	@Override
	public boolean check(ITuple tuple) {
		((IEvaluationContext) evaluator.getContext()).setMembersQuick(tuple);
		try {
			Boolean b = this.evaluator.evaluateBoolean(expression);
			// A null result counts as failing the filter; MdxException is wrapped because check
			// cannot throw checked exceptions.
			return b == null ? false : b;
		} catch (MdxException e) {
			throw new QuartetRuntimeException(e);
		}
	}
}
