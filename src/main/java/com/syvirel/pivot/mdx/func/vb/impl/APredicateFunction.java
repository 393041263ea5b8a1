/*
 * Serves as the base for one-argument boolean functions whose test is supplied by subclasses
 * through match. A literal scalar argument is folded into a boolean literal during resolution.
 * Otherwise, plan maps every value the planner predicts for the argument through match. At run
 * time, evaluate applies match to the single evaluated value. Both plan and evaluate first clear
 * the context's optimization execution flags, then work only on the first argument.
 */
package com.syvirel.pivot.mdx.func.vb.impl;

import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.IPlanContext;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunction;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.statement.impl.Literal;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Generic predicate function.
 *
 */
public abstract class APredicateFunction extends AFixedFunction {

	/** serialVersionUID */
	private static final long serialVersionUID = 8458095935871791218L;

	/**
	 * Constructor
	 * @param name
	 */
	public APredicateFunction(String name) {
		// Declares a BOOLEAN result and exactly one argument of type VALUE.
		super(name, FunctionCategory.Value, Syntax.Function, Type.BOOLEAN, Type.VALUE);
	}

	/**
	 * Test.
	 * @param value
	 * @return true if value matches the predicate, false otherwise.
	 */
	protected abstract boolean match(Object value);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {
		IExpression exp = arguments.get(0);
		// When the argument is a constant, the answer is computed now and replaces the call, so
		// evaluate is never reached for it.
		if (FunctionUtil.isLiteralScalar(exp)) {
			return Literal.createBoolean(match(FunctionUtil.asLiteralScalar(exp)));
		}
		// Any other argument keeps the call for planning and evaluation.
		return super.resolve(arguments, resolver);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<?> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {

		// Reset optimization execution flags
		((IPlanContext) planner.getContext()).clearOptimizationExecutionFlags();

			// Plan evaluation as a value
			Collection<?> values = planner.planValue(getFirstArg(call));

			// Apply match and combine resulting values
			Set<Object> result = null;
			for (Object value : values) {
				// A single null among the predicted values makes the whole plan result the shared
				// null singleton collection, discarding matches already collected.
				if (null == value) {
					return FunctionUtil.NULL_SINGLETON_COLLEC;
				}
				// The set is created lazily, so an empty planned collection leaves result null and
				// null is returned.
				if (null == result) {
					// Since only booleans are added, the set ends with at most two entries; for
					// example, values {1, 2, "a"} with a number-only match give {true, false}.
					result = new HashSet<>(values.size());
				}
				result.add(/* Matching is applied on collection elements */match(value));
			}

			return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Boolean evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {

			// Reset optimization execution flags
			((IEvaluationContext) evaluator.getContext()).clearOptimizationExecutionFlags();

			// Evaluate
			Object value = evaluator.evaluateValue(getFirstArg(call));

		// Unlike plan, a null value is handed to match as is, so each subclass decides what null
		// means.
		return match(value);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
		// The call depends only on its first argument, read as a value.
		return visitor.evalAsValue(visitor.visitNthArg(call, 0));
	}
}
