/*
 * Keeps one tuple for each distinct value of an expression. The set from the first argument is
 * walked tuple by tuple, the second argument is evaluated at each tuple, and the first tuple seen
 * for each value is kept. Planning follows the same path: it plans the set, then plans the value
 * expression once per planned tuple through a GenerateEvaluator callback. Both passes turn
 * ordering off in the shared context, so the order of the result is not defined.
 */
package com.syvirel.pivot.mdx.func.custom.impl;

import com.syvirel.pivot.mdx.ExecutionFlag;
import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExecutionContext;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IPlanContext;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.ResultFlag;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunction;
import com.syvirel.pivot.mdx.func.impl.GenerateFunction;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * {@link IFunction} returning the first tuple for each distinct return value of an expression.
 */
public class DistinctValueFunction extends AFixedFunction {

	private static final long serialVersionUID = 3831929251548307837L;

	/**
	 * Constructor
	 */
	public DistinctValueFunction() {
		super("DistinctValue", FunctionCategory.Hidden, Syntax.Function, Type.SET, Type.SET, Type.VALUE);
	}

	/**
	 * Planning
	 */
	@Override
	public Collection<ISet> plan(final IFunctionCall dvCall, final IExpressionPlanner planner) throws MdxException {
		final IExpression setExp = getSecondArg(dvCall);

		//we don't care about order here
		IExecutionContext ctx = (IExecutionContext) planner.getContext();
		// Ordering is switched off before the first argument is planned, so the set is planned
		// unordered, matching evaluation, which discards order anyway.
		ctx.set(ExecutionFlag.ORDERED, false);

		final Collection<ISet> result = planner.planSet(getFirstArg(dvCall));
		ctx.set(ExecutionFlag.VALUE_EXECUTION, true);

		GenerateFunction.GenerateEvaluator evaluator = 
				new GenerateFunction.GenerateEvaluator(ctx) {
					
					@Override
					protected void onTuple(ITuple element) throws MdxException {
						// The value expression is planned once for each tuple of each planned set,
						// just as evaluation evaluates it once for each tuple.
						planner.planValue(setExp);
					}
			
		};
		
		for (ISet set : result) {
	        evaluator.forEachTuple(set, false);
		}

		((IPlanContext) planner.getContext()).set(ResultFlag.EXACT_MATCH, false);
		
		return result;
	}

	/**
	 * Evaluation
	 */
	@Override
	public ISet evaluate(IFunctionCall dvCall, IExpressionEvaluator evaluator) throws MdxException {
		IEvaluationContext ctx = (IEvaluationContext) evaluator.getContext();
		
		ctx.clearOptimizationExecutionFlags();
		ctx.set(ExecutionFlag.ORDERED, false);

		IExpression setExp = getFirstArg(dvCall);
		final ISet set = evaluator.evaluateSet(setExp);
		//as we don't care about order, order will be random anyway
		
		final IExpression expression = getSecondArg(dvCall);

		// The map is keyed by expression value, and a HashMap accepts a null key, so every tuple
		// whose value is null shares one entry. Its values come back in hash order, not in set
		// order.
		final Map<Object, ITuple> results = new HashMap<>();
		
		GenerateFunction.GenerateEvaluator evalutator = 
			new GenerateFunction.GenerateEvaluator(ctx) {
				
				@Override
				protected void onTuple(ITuple element) throws MdxException {
					Object val = evaluator.evaluateValue(expression);
					// Only the first tuple met for a value is kept. For tuples A, B and C giving
					// 1, 2 and 1, the map ends as {1=A, 2=B} and C is dropped.
					if (!results.containsKey(val))
						results.put(val, element);
				}
		};
		
		ctx.set(ExecutionFlag.VALUE_EXECUTION, true);
        evalutator.forEachTuple(set, true);
        // An exception recorded by the evaluator during the walk is rethrown here, before any
        // result is built.
        if (evalutator.getException() != null) {
        	throw evalutator.getException();
        }

		return Sets.safeFromRandomAccessList(new ArrayList<>(results.values()), false, set);
	}

	@Override
	public <R extends IExpressionDependency> R computeDependency(IFunctionCall dvCall, IExpressionDependencyVisitor<R> visitor) throws MdxException {
		// The dependency joins the set argument with the value argument, evaluated as a value,
		// mirroring the per-tuple evaluation.
		return (R) visitor.joinedEvalAsValue(visitor.visitNthArg(dvCall, 0), visitor.visitNthArg(dvCall, 1));
	}

}
