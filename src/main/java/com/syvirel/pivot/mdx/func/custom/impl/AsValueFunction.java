/*
 * Registers the hidden _AS_VALUE function with two fixed definitions, one taking a member and one
 * a tuple, both producing a VALUE. Each definition holds no state and hands its single argument to
 * the host. Planning goes to planner.planValue, evaluation to evaluator.evaluateValue, and
 * dependency analysis visits argument 0 and then wraps that result with evalAsValue. The three
 * paths stay consistent because each treats the one argument as a value to read.
 */
package com.syvirel.pivot.mdx.func.custom.impl;

import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Collection;

/**
 * Converts a member or a tuple to a value.
 */
public final class AsValueFunction extends AFunction {
	
	/** Serial version UID */
	private static final long serialVersionUID = 3008862207168966078L;

	/**
	 * Constructor
	 */
	public AsValueFunction() {
		super("_AS_VALUE");

		// One definition is registered per accepted argument type, so member and tuple arguments
		// are both declared under the same name with the same VALUE result.
		registerDefinition(new AsValueFunctionDefinition(Type.MEMBER));
		registerDefinition(new AsValueFunctionDefinition(Type.TUPLE));
	}

	/**
	 * Definition for _AS_VALUE()
	 */
	protected static class AsValueFunctionDefinition extends AFixedFunctionDefinition {

		/**
		 * Constructor for _AS_VALUE(argType)
		 * 
		 * @param argType Type of the terms between the parentheses in _AS_VALUE(XXX)
		 */
		public AsValueFunctionDefinition(Type argType) {
			// The trailing argType is the only declared parameter, which is why getFirstArg is the
			// only argument the methods below read.
			super("_AS_VALUE", FunctionCategory.Hidden, Syntax.Function, Type.VALUE, argType);
		}

		/**
		 * @see com.syvirel.pivot.mdx.func.base.impl.AFixedFunctionDefinition#plan(com.syvirel.pivot.mdx.statement.IFunctionCall, com.syvirel.pivot.mdx.IExpressionPlanner)
		 */
		@Override
		public Collection<?> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
			return planner.planValue(getFirstArg(call));
		}

		/**
		 * @see com.syvirel.pivot.mdx.func.base.impl.AFixedFunctionDefinition#evaluate(com.syvirel.pivot.mdx.statement.IFunctionCall, com.syvirel.pivot.mdx.IExpressionEvaluator)
		 */
		@Override
		public Object evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
			return evaluator.evaluateValue(getFirstArg(call));
		}

		/**
		 * @see com.syvirel.pivot.mdx.func.base.impl.AFixedFunctionDefinition#computeDependency(com.syvirel.pivot.mdx.statement.IFunctionCall, com.syvirel.pivot.mdx.IExpressionDependencyVisitor)
		 */
		@Override
		public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
			// The dependency of argument 0 is computed first and then marked as consumed as a
			// value, matching what plan and evaluate do with that argument.
			return visitor.evalAsValue(visitor.visitNthArg(call, 0));
		}
	}
}
