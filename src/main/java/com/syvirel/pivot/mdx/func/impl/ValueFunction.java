/*
 * Defines Value as a property on a member that yields a value. Planning, evaluation and dependency
 * computation each take the single argument and send it down the value path: planValue,
 * evaluateValue, and evalAsValue applied to the visited argument.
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

import java.util.Collection;

public class ValueFunction extends AFixedFunction {

	/** Serial Version UID */
	private static final long serialVersionUID = 6197919210169029091L;

	public ValueFunction() {
		super("Value", FunctionCategory.Value, Syntax.Property, Type.VALUE, Type.MEMBER);
	}

	@Override
	public Collection<?> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
		return planner.planValue(getFirstArg(call));
	}

	@Override
	public Object evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
		return evaluator.evaluateValue(getFirstArg(call));
	}

	@Override
	public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
		// The member argument's dependency is converted with evalAsValue, so it is tracked as a
		// value read rather than as a member.
		return visitor.evalAsValue(visitor.visitNthArg(call, 0));
	}

}
