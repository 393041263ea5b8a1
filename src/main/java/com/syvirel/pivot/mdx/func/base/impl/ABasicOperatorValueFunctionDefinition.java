/*
 * Defines binary scalar operators whose result comes from a subclass's operate, with an optional
 * short-circuit: when wins reports an operand as decisive, evaluateWinner gives the result without
 * using the other operand. resolve folds calls with literal scalar operands into a literal at
 * resolution time, and otherwise falls back to building an ordinary call. plan combines every pair
 * of planned operand values into a set of possible results. evaluate reads the first operand
 * before the second, so a winning first operand means the second is never evaluated.
 * computeDependency unions the dependencies of both arguments.
 */
package com.syvirel.pivot.mdx.func.base.impl;

import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.statement.impl.Literal;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public abstract class ABasicOperatorValueFunctionDefinition extends AFixedFunctionDefinition {

	/**
	 * One type serves as both operand types and the result type.
	 */
	public ABasicOperatorValueFunctionDefinition(String name, Type iso) {
		this(name, iso, iso);
	}

	/**
	 * Both operands share the type from, and the result has the type to.
	 */
	public ABasicOperatorValueFunctionDefinition(String name, Type to, Type from) {
		this(name, to, from, from);
	}

	public ABasicOperatorValueFunctionDefinition(String name, Type res, Type op1, Type op2) {
		this(name, FunctionCategory.Value, res, Syntax.Infix, op1, op2);
	}

	/**
	 * The parent constructor runs first; afterwards any non-scalar type among the two operands and
	 * the result throws IllegalArgumentException with no message.
	 */
	public ABasicOperatorValueFunctionDefinition(String name, FunctionCategory category, Type res, Syntax syntax, Type op1, Type op2) {
		super(name, category, syntax, res, op1, op2);
		if (!Type.isScalar(op1) || !Type.isScalar(op2) || !Type.isScalar(res)) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * With the default false, resolve, plan and evaluate always reach operate; subclasses override
	 * it to mark a value that decides the result by itself.
	 */
	public boolean wins(Object value) {
		return false;
	}

	/**
	 * The assertion only fires with assertions enabled, so callers must check wins first; the
	 * default returns the winning value unchanged.
	 */
	public Object evaluateWinner(Object value) {
		assert wins(value) : "The value " + value + " must be a winner.";
		return value;
	}

	protected abstract Object operate(Object o0, Object o1) throws MdxException;

	@Override
	public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {
		// Folding happens only for operands that are literal scalars; any other expression is left
		// for evaluation.
		boolean firstIsScalar = FunctionUtil.isLiteralScalar(arguments.get(0));
		boolean secondIsScalar = FunctionUtil.isLiteralScalar(arguments.get(1));

		if (firstIsScalar && secondIsScalar) {
			Object o0 = FunctionUtil.asLiteralScalar(arguments.get(0));
			Object o1 = FunctionUtil.asLiteralScalar(arguments.get(1));

			// The first operand is tested before the second, so when both win, the first one
			// decides the result.
			if (wins(o0)) {
				return Literal.createScalar(resultType, evaluateWinner(o0));
			}
			if (wins(o1)) {
				return Literal.createScalar(resultType, evaluateWinner(o1));
			}
			// A failing operate is swallowed here and control reaches super.resolve, which builds
			// an ordinary call, so operate runs again when that call is evaluated.
			try {
				return Literal.createScalar(resultType, operate(o0, o1));
			} catch (MdxException e) {
				// Do not propagate exceptions at resolution time.
			}

		} else if (firstIsScalar) {
			// With only one literal operand, the call can be folded only if that literal wins,
			// because operate needs both values.
			Object o0 = FunctionUtil.asLiteralScalar(arguments.get(0));
			if (wins(o0)) {
				return Literal.createScalar(resultType, evaluateWinner(o0));
			}

		} else if (secondIsScalar) {
			Object o1 = FunctionUtil.asLiteralScalar(arguments.get(1));
			if (wins(o1)) {
				return Literal.createScalar(resultType, evaluateWinner(o1));
			}
		}
		return super.resolve(arguments, resolver);
	}

	@Override
	public Collection<Object> plan(IFunctionCall call, IExpressionPlanner executor) throws MdxException {
		// Each planned collection holds the values an operand may take; the result is the set of
		// outcomes over their cross product, and the HashSet merges duplicates, e.g. for an
		// operate that adds, {1, 2} and {1, 2} give 2, 3, 3, 4 and so the set {2, 3, 4}.
		Collection<?> values0 = executor.planValue(getFirstArg(call));
		Collection<?> values1 = executor.planValue(getSecondArg(call));

		Collection<Object> result = new HashSet<Object>();
		for (Object o0 : values0) {
			for (Object o1 : values1) {
				// A null operand yields null even when the other operand would win, because this
				// check comes before wins.
				if (o0 == null || o1 == null) {
					result.add(null);
				} else if (wins(o0)) {
					result.add(evaluateWinner(o0));
				} else if (wins(o1)) {
					result.add(evaluateWinner(o1));
				} else {
					try {
						result.add(operate(o0, o1));
					} catch (MdxException e) {
						// In planning a failing pair contributes null instead of aborting the
						// whole plan.
						result.add(null);
					}
				}
			}

		}
		return result;

	}

	@Override
	public Object evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {

		// Unlike plan, exceptions from operate propagate here, and no null check is made before
		// wins and operate.
		Object o0 = evaluator.evaluateValue(getFirstArg(call));
		if (wins(o0)) {
			return evaluateWinner(o0);
		}
		Object o1 = evaluator.evaluateValue(getSecondArg(call));
		if (wins(o1)) {
			return evaluateWinner(o1);
		}
		return operate(o0, o1);
	}

	@Override
	public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
		// The 2 is the argument count, so the dependencies of both operands are merged as value
		// dependencies.
		return FunctionUtil.computeUnionAsValueDependency(call, visitor, 2);
	}
}
