/*
 * Implements the MDX Distinct function, which removes duplicate tuples from a set. Both plan and
 * evaluate first set the DISTINCT execution flag on the context they receive. Planning then
 * returns the plan of the input set unchanged. Evaluation passes the evaluated set to
 * Sets.distinct together with whether the ORDERED flag is set on the context.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.ExecutionFlag;
import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExecutionContext;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunction;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Collection;

/**
 * Eliminates duplicate tuples from a set.
 *
 */
public class DistinctFunction extends AFixedFunction {

	private static final long serialVersionUID = -251200776422001127L;

	public DistinctFunction() {
		super("Distinct", FunctionCategory.Set, Syntax.Function, Type.SET, Type.SET);
	}

	/**
	 * Shared by plan and evaluate so that the flag is set on both the planning and the evaluation
	 * context.
	 */
	void setExecutionFlags(final IExecutionContext context) {
		context.set(ExecutionFlag.DISTINCT, true);
	}

	@Override
	public Collection<ISet> plan(IFunctionCall call, IExpressionPlanner planner)
			throws MdxException {

		setExecutionFlags((IExecutionContext)planner.getContext());

		// Plan the underlying set
		return planner.planSet(getFirstArg(call));
	}

	@Override
	public ISet evaluate(IFunctionCall call, IExpressionEvaluator evaluator)
			throws MdxException {
		setExecutionFlags((IExecutionContext)evaluator.getContext());
		// The ORDERED flag of the evaluation context is passed to Sets.distinct, which then knows
		// whether the set is ordered.
		return Sets.distinct(
				evaluator.evaluateSet(getFirstArg(call)),
				((IEvaluationContext) evaluator.getContext()).has(ExecutionFlag.ORDERED));
	}

	@Override
	public <R extends IExpressionDependency> R computeDependency(IFunctionCall call,
			IExpressionDependencyVisitor<R> visitor) throws MdxException {

		// The dependency is exactly that of the set argument.
		return visitor.visitNthArg(call, 0);

	}
}
