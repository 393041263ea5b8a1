/*
 * Implements Divide(numerator, denominator[, alternate]). It returns the quotient as a double,
 * null when the numerator is null, and the alternate (or null without one) when the denominator is
 * null or zero. Resolve folds calls with literal arguments into a literal. Evaluate computes the
 * numerator first and only evaluates the other arguments when needed. operate holds the rule that
 * both share, and fastOperate handles the common non-zero case.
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

import java.util.Collection;
import java.util.List;

/**
 * The Divide function returns division of one expression by another with an optional alternate expression result when dividing by zero or a null value.
 *
 */
public class DivideFunction extends AFunction {

	private static final long serialVersionUID = 3880602239561797426L;

	public DivideFunction() {
		super("Divide");
		registerDefinition(new DivideFunctionDefinition());
	}

	public static class DivideFunctionDefinition extends ASingleOptionalArgFunctionDefinition {

		public DivideFunctionDefinition() {
			// VALUE result with arguments NUMERIC, NUMERIC and VALUE; the code below handles calls
			// with two or three arguments.
			super("Divide",FunctionCategory.Value,Syntax.Function,Type.VALUE,Type.NUMERIC,Type.NUMERIC,Type.VALUE);
		}

		protected Object operate(Object o0, Object o1, Object o2) throws MdxException {
			// A null numerator gives a null result
			if(o0 == null) {
				return null;
			}

			double v1;
			// Both operands are converted with toNumber: Divide(6, 0, -1) gives -1, and Divide(6,
			// 3) gives 2.0.
			if(o1 == null || (v1=FunctionUtil.toNumber(o1).doubleValue())==0d) {
				return o2;
			}

			return FunctionUtil.toNumber(o0).doubleValue()/v1;
		}

		/**
		 * Only called by evaluate once a null numerator and a zero or null denominator have been
		 * ruled out, as the asserts record.
		 */
		protected Object fastOperate(final Number o0, double v1) throws MdxException {
			assert v1!=0d;
			assert o0!=null;
			return o0.doubleValue()/v1;
		}
		
		@Override
		public IExpression resolve(List<IExpression> arguments,
				IExpressionResolver resolver) throws MdxException {

			int argc = arguments.size();

			// Proceed argument scalar literal values in place if any
			boolean isScalar0 = FunctionUtil.isLiteralScalar(arguments.get(0));
			boolean isScalar1 = FunctionUtil.isLiteralScalar(arguments.get(1));
			if (isScalar0 && isScalar1) {
				Object o0 = FunctionUtil.asLiteralScalar(arguments.get(0));
				Object o1 = FunctionUtil.asLiteralScalar(arguments.get(1));

				// When the denominator is zero or null, the alternate decides the result. With
				// three arguments the call is folded only if the alternate is a literal too,
				// otherwise it falls through to the default resolution. With two arguments it
				// becomes a null literal. A non-zero denominator never uses the alternate, so that
				// case folds whatever the third argument is.
				if(o1 == null || FunctionUtil.toNumber(o1).doubleValue() == 0d) {
					if(argc == 3) {
						boolean isScalar2 = FunctionUtil.isLiteralScalar(arguments.get(2));
						if (isScalar2) {
							return Literal.createScalar(
									resultType,
									operate(o0, o1, FunctionUtil.asLiteralScalar(arguments.get(2))));
						}
					} else {
						return Literal.createScalar(
								resultType,
								operate(o0, o1, null));
					}
				} else {
					return Literal.createScalar(
							resultType,
							operate(o0, o1, null));
				}
			}

			return super.resolve(arguments, resolver);
		}

		@Override
		public Collection<?> plan(IFunctionCall call, IExpressionPlanner planner)
				throws MdxException {

			// Handle arguments 1 and 2
			planner.planNumeric(getFirstArg(call));
			planner.planNumeric(getSecondArg(call));

			if(call.getArgs().size()>2) {
				// Plan third argument
				planner.planValue(getThirdArg(call));
			}

			// A single elements
			return FunctionUtil.NULL_SINGLETON_COLLEC;
		}

		@Override
		public Object evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {

			Number o0 = evaluator.evaluateNumeric(getFirstArg(call));

			// A null numerator gives a null result
			if(o0 == null) {
				return null;
			}

			// The denominator is only evaluated for a non-null numerator, and the alternate only
			// for a zero or null denominator.
			Number o1 = evaluator.evaluateNumeric(getSecondArg(call));

			double v1;
			if(o1 == null || (v1=o1.doubleValue())==0d) {
				Object o2;

				int argc = call.getArgs().size();
				if(argc == 3) {
					o2 = evaluator.evaluateValue(getThirdArg(call));
				} else {
					o2 = null;
				}

				return operate(o0, o1, o2);
			} else {
				return fastOperate(o0, v1);
			}
		}

		@Override
		public <R extends IExpressionDependency> R computeDependency(
				IFunctionCall call, IExpressionDependencyVisitor<R> visitor)
				throws MdxException {
			// The dependency is the union of all arguments taken as values, and it includes the
			// alternate when present.
			return FunctionUtil.computeUnionAsValueDependency(call, visitor, call.getArgs().size());
		}
	}

}
