/*
 * Registers a single variadic definition that plans every argument as a value and reports one null
 * candidate, evaluates the arguments left to right and returns the first non-null value, and
 * derives its dependency from the union of all the arguments.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.AVarArgSingleTypeFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Collection;

/**
 * {@link IFunction} Implementation.<br>
 * Implementation of the <code>CoalesceEmpty</code> function.
 *
 */
public class CoalesceEmptyFunction extends AFunction {

	/**
	 * Generated serialVersionuid
	 */
	private static final long serialVersionUID = 579192642036327507L;

	/**
	 * Default constructor
	 */
	public CoalesceEmptyFunction() {
		super("CoalesceEmpty");
		registerDefinition(new CoalesceEmptyFunctionDefinition());
	}

	/**
	 * Function definition for CoalesceEmpty<br>
	 * Returns the first non null value
	 */
	protected static class CoalesceEmptyFunctionDefinition extends AVarArgSingleTypeFunctionDefinition {

		/**
		 * Default constructor
		 */
		public CoalesceEmptyFunctionDefinition() {
			super("CoalesceEmpty", FunctionCategory.Value, Syntax.Function, Type.VALUE, Type.VALUE, false);
		}

		@Override
		public Collection<?> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
			// Plan every expression and ignore the results
			for (IExpression e : call.getArgs()) {
				planner.planValue(e);
			}
			// Whatever the arguments planned, the call reports a single null as its planned
			// result.
			return FunctionUtil.NULL_SINGLETON_COLLEC;
		}

		@Override
		public Object evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
			// Evaluation stops at the first non-null argument, so later arguments are never
			// evaluated; for example, (null, 5, 7) evaluates the first two arguments and returns
			// 5.
			for (IExpression e : call.getArgs()) {
				Object v = evaluator.evaluateValue(e);
				if (v != null) {
					return v;
				}
			}
			// Reached when every argument is null, or when the call has no arguments.
			return null;
		}

		@Override
		public <R extends IExpressionDependency> R computeDependency(IFunctionCall call,
				IExpressionDependencyVisitor<R> visitor) throws MdxException {
			// Every argument counts towards the dependency, because any one of them may supply the
			// returned value.
			return FunctionUtil.computeUnionAsValueDependency(call, visitor, call.getArgs().size());
		}
	}
}
