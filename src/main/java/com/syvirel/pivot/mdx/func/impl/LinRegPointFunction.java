/*
 * Estimates the y value of a least-squares line at a given x, where the line's parameters come
 * from evaluating the y expression, and the optional x expression, over each tuple of a set. The
 * first argument is planned or evaluated on its own. The set and the y and x expressions go
 * through the plan and evaluate helpers of the parent class. Dependencies combine the x value with
 * both per-tuple expressions joined to the set.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Arrays;
import java.util.Collection;

/**
 * 
 * MDX function LinRegPoint.
 * 
 */
public class LinRegPointFunction extends ALinRegFunction {
	/** Serial version UID */
	private static final long serialVersionUID = -220731374579286309L;

	public LinRegPointFunction() {
		super("LinRegPoint",
				3, Type.NUMERIC, Type.SET, Type.NUMERIC, Type.NUMERIC);
	}

	@Override
	public Collection<?> plan(IFunctionCall call, IExpressionPlanner planner)
			throws MdxException {
		// Plan the first argument, the x value to estimate
		planner.planNumeric(call.getArgs().get(0));
		// The fourth argument is optional, and null is passed to the parent helper when the call
		// has only three arguments.
		plan(planner, call.getArgs().get(1), call.getArgs().get(2),
				call.getArgs().size() > 3 ? call.getArgs().get(3) : null);
		return FunctionUtil.NULL_SINGLETON_COLLEC;
	}

	@Override
	public Object evaluate(IFunctionCall call, IExpressionEvaluator evaluator)
			throws MdxException {
		Object X = evaluator.evaluateValue(call.getArgs().get(0));
		// A null or non-numeric x gives a null result before the set is scanned at all.
		if (!(X instanceof Number)) {
			return null;
		}
		// Compute linear regression parameters
		LinRegParameters result = evaluate(evaluator, call.getArgs().get(1),
				new LinRegCoeffProcedure(evaluator, call.getArgs().get(2),
						call.getArgs().size() > 3 ? call.getArgs().get(3)
								: null));
		double x = ((Number) X).doubleValue();
		return result.estimateY(x);
	}

	@Override
	public <R extends IExpressionDependency> R computeDependency(
			IFunctionCall call, IExpressionDependencyVisitor<R> visitor)
			throws MdxException {
		R timeRef = visitor.evalAsValue(visitor.visitNthArg(call, 0));
		R set = visitor.visitNthArg(call, 1);

		R yDep = visitor.joinedEvalAsValue(set, visitor.visitNthArg(call, 2));

		R xDep;
		if (call.getArgs().size() > 3) {
			xDep = visitor.joinedEvalAsValue(set, visitor.visitNthArg(call, 3));
		} else {
			// Without an x expression, only the set itself is needed as a value.
			xDep = visitor.evalAsValue(set);
		}
		return visitor.toValue(visitor.union(Arrays.asList(timeRef, yDep, xDep)));
	}
}
