package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.ExecutionFlag;
import com.syvirel.pivot.mdx.IEvaluationContext;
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
 * UnorderFunction is a MDX set function that removes order information from a set.
 * 
 */
public class UnorderFunction extends AFixedFunction {

	/** Serial Version UID */
	private static final long serialVersionUID = -6215277212356846325L;

	public UnorderFunction() {
		super("Unorder", FunctionCategory.Set, Syntax.Function, Type.SET, Type.SET);		
	}

	@Override
	public Collection<ISet> plan(IFunctionCall call, IExpressionPlanner executor) throws MdxException {
		// Ordering is not part of the plan, so the plan is the argument's own.
		return executor.planSet(getFirstArg(call));
	}

	@Override
	public ISet evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
		// The 'not ordered' flag is only set for the final evaluator,
		// it is not made visible to the planner.
		IEvaluationContext context = evaluator.getContext();
		// The flag has to be set before evaluateSet, so that the argument is evaluated unordered.
		// This method does not restore it afterwards.
		context.set(ExecutionFlag.ORDERED, false);
		// we then forward to the effective collection being unordered
		ISet set = evaluator.evaluateSet(getFirstArg(call));
        // The result is also wrapped by Sets.unorder, so it carries no order whether or not the
        // argument honoured the flag.
        return Sets.unorder(set);
	}

	@Override
	public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
		return visitor.visitNthArg(call, 0); // raw expression is enough
	}


}
