/*
 * Computes the absolute value of a numeric expression, both at planning time, mapping each planned
 * number, and at evaluation time. For a null input, each path gives a null result.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunction;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 
 * Abs(<Numeric Expression>)
 * 
 * The Abs function returns the absolute value of the number argument passed to
 * the function. This function can only retrieve from {@link Number}.
 * 
 */
public class AbsFunction extends AFixedFunction {

	/** Serial Version UID */
	private static final long serialVersionUID = 8939591916425467397L;

	/**
	 * Constructor
	 */
	public AbsFunction() {
		super("Abs", FunctionCategory.Statistical, Syntax.Function, Type.NUMERIC, Type.NUMERIC);
	}

	@Override
	public Collection<?> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
		Collection<Number> num = planner.planNumeric(getFirstArg(call));
		List<Number> result = new ArrayList<>(num.size());

		for (Number n : num) {
			if (n != null) {
				// The result is always a Double: for example, an Integer -3 becomes 3.0, and long
				// values beyond double precision are rounded.
				result.add(Math.abs(n.doubleValue()));
			} else {
				// Null is kept so that the result list stays the same size and order as the
				// planned input.
				result.add(null);
			}
		}
		return result;
	}

	@Override
	public Object evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {

		Number num = evaluator.evaluateNumeric(getFirstArg(call));
		if (num == null) {
			return null;
		}
		return Math.abs(num.doubleValue());
	}

	@Override
	public <R extends IExpressionDependency> R computeDependency(IFunctionCall call,
			IExpressionDependencyVisitor<R> visitor) throws MdxException {
		final R dep = visitor.visitNthArg(call, 0);
		// The argument is marked as evaluated for its value.
		return visitor.evalAsValue(dep);
	}
	

}
