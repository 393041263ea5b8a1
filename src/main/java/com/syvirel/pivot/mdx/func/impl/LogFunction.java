/*
 * Computes logarithms, the natural one with one argument or one to a given base with two, using
 * the ratio of natural logs. When the arguments are literal scalars, resolve folds the call into a
 * literal. Otherwise plan maps each planned value, and base, through the same operate methods, and
 * evaluate calls them once per evaluation. Dependencies are the value of the first argument,
 * joined by union with the value of the base when there is one.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.ASingleOptionalArgFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.statement.impl.Literal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 *
 * Log function.
 * <p>
 * Returns the logarithm of a number, either the natural logarithm or the logarithm to the base specified by the second parameter.
 * <ul>
 *<li>Log(Numeric_Expression): natural logarithm of the expression</li>
 *<li>Log(y, n): Logarithm of y, to the base n, for numeric expressions y and n.</li>
 *</ul>
 * 
 */
public class LogFunction extends AFunction {

	public LogFunction() {
		super("Log");
		registerDefinition(new LogFunctionDefinition());
	}

	/**
	 * 
	 * Log definition.
	 * 
	 */
	public static class LogFunctionDefinition extends ASingleOptionalArgFunctionDefinition {

		public LogFunctionDefinition() {
			super(
					"Log",
					FunctionCategory.Statistical,
					Syntax.Function, Type.NUMERIC, Type.NUMERIC, Type.NUMERIC);
		}

		/** Natural logarithm */
		protected double operate(Number value) {
			// A null value is treated as zero, so it yields negative infinity.
			return Math.log(value != null ? value.doubleValue() : 0d);
		}

		protected double operate(Number value, Number base) {
			if (value != null) {
				// Uses the change-of-base rule, so value 8 and base 2 give ln 8 / ln 2 = 3. A null
				// base with a non-null value yields 0.
				return base != null ? Math.log(value.doubleValue()) / Math.log(base.doubleValue()) : 0d;
			} else {
				// A null value with a base gives negative infinity, and both null give NaN.
				return base != null ? Double.NEGATIVE_INFINITY : Double.NaN;
			}
		}

		@Override
		public IExpression resolve(List<IExpression> arguments,
				IExpressionResolver resolver) throws MdxException {
			int argc = arguments.size();
			assert argc >= 1 : "No arguments provided to call: " + arguments;
			// Folds only when the value, and the base if there is one, are literal scalars. A
			// literal value with a non-literal base falls through to the generic resolve.
			if (FunctionUtil.isLiteralScalar(arguments.get(0))) {
				Object value = FunctionUtil.asLiteralScalar(arguments.get(0));
				if (argc == 1) {
					return Literal.createScalar(resultType,
							operate(FunctionUtil.toNumber(value)));
				} else if (FunctionUtil.isLiteralScalar(arguments.get(1))) {
					Object base = FunctionUtil.asLiteralScalar(arguments
							.get(1));
					return Literal.createScalar(resultType,
							operate(FunctionUtil.toNumber(value),
									FunctionUtil.toNumber(base)));
				}
			}
			return super.resolve(arguments, resolver);
		}

		@Override
		public Collection<?> plan(IFunctionCall call, IExpressionPlanner planner)
				throws MdxException {
			Collection<Number> values = planner.planNumeric(getFirstArg(call));
			List<Number> result;
			// Null planned values stay null here rather than going through operate, unlike
			// evaluate, where a null value becomes negative infinity.
			if (call.getArgs().size() == 1) {
				result = new ArrayList<Number>(values.size());
				for (Number value : values) {
					if (value != null) {
						result.add(operate(value));
					} else {
						result.add(null);
					}
				}
			} else {
				assert call.getArgs().size() > 1 : "No arguments provided to call " + call;
				Collection<Number> bases = planner.planNumeric(getSecondArg(call));
				// Every value is paired with every base, value-major, so 2 values and 3 bases give
				// 6 results, with null wherever either side is null.
				result = new ArrayList<Number>(values.size() * bases.size());
				for (Number value : values) {
					for (Number base : bases) {
						if (value != null && base != null) {
							result.add(operate(value, base));
						} else {
							result.add(null);
						}
					}
				}
			}
			return result;
		}

		@Override
		public Object evaluate(IFunctionCall call, IExpressionEvaluator evaluator)
				throws MdxException {
			// A null from the evaluator is passed straight on, so operate decides the result for
			// null input.
			Number value = evaluator.evaluateNumeric(getFirstArg(call));
			if (call.getArgs().size() == 1) {
				return operate(value);
			} else {
				assert call.getArgs().size() > 1 : "No arguments provided to call " + call;
				Number base = evaluator.evaluateNumeric(getSecondArg(call));
				return operate(value, base);
			}
		}

		@Override
		public <R extends IExpressionDependency> R computeDependency(
				IFunctionCall call, IExpressionDependencyVisitor<R> visitor)
				throws MdxException {
			R valueDep = visitor.visitNthArg(call, 0);
			if (call.getArgs().size() == 1) {
				return visitor.evalAsValue(valueDep);
			}
			R baseDep = visitor.visitNthArg(call, 1);
			return visitor.union(visitor.evalAsValue(valueDep),
					visitor.evalAsValue(baseDep));
		}
	}

}
