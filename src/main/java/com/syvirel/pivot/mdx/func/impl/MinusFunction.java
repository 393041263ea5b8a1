/*
 * Defines the "-" operator by registering five definitions: binary subtraction with VALUE and
 * NUMERIC result types, unary negation for both types, and set difference. Set difference is not
 * computed here but rewritten into an Except call at resolve time. The binary form receives plain
 * values from its operator base class. Integers keep int arithmetic when both sides are Integer,
 * and other numbers fall back to doubles. Unary negation folds literal arguments into a numeric
 * literal during resolution and otherwise negates the evaluated value.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.ABasicOperatorValueFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.ARewriteFixedFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.statement.impl.Literal;
import com.syvirel.pivot.mdx.statement.impl.UnresolvedFunctionCall;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Minus function. Defines {@link Type#VALUE}-{@link Type#VALUE}, unary -{@link Type#VALUE} and {@link Type#SET}-{@link Type#SET}.
 * 
 */
public class MinusFunction extends AFunction {

	/** serialVersionUID */
	private static final long serialVersionUID = -2826389872613336129L;

	/**
	 * Constructor
	 */
	public MinusFunction() {
		super("-");
		registerDefinition(new ValueSubstract(Type.VALUE));
		registerDefinition(new ValueSubstract(Type.NUMERIC));
		registerDefinition(new UnaryValueSubstract(Type.NUMERIC));
		registerDefinition(new UnaryValueSubstract(Type.VALUE));
		registerDefinition(new SetSubstract());
	}

	protected static class SetSubstract extends ARewriteFixedFunctionDefinition {

		public SetSubstract() {
			super("-", FunctionCategory.Set, Syntax.Infix, Type.SET, Type.SET, Type.SET);
		}

		@Override
		public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {
			// Rewrites A - B as Except(A, B) and hands it back to the resolver, so set subtraction
			// reuses Except's definition and its own resolution rules.
			return resolver
					.resolve(new UnresolvedFunctionCall("Except", Arrays.asList(new IExpression[] { arguments.get(0), arguments.get(1) }),
							Syntax.Function));
		}
	}

	/**
	 * Value substract function : "-"(v1, v2)
	 * 
	 */
	protected static class ValueSubstract extends ABasicOperatorValueFunctionDefinition {


		/**
		 * @param returnType Type for value output of this function
		 */
		public ValueSubstract(Type returnType) {
			super("-", Type.NUMERIC, returnType);
		}

		/**
		 * Null handling is asymmetric: 5 - null returns 5 unchanged, and null - 3 returns -3. Both
		 * Integer operands give an Integer (7 - 2 = 5), and anything else is computed in double (7
		 * - 2.5 = 4.5). The Integer test looks at the raw operands, so values that only convert to
		 * numbers through toNumber take the double path.
		 */
		@Override
		protected Object operate(Object d1, Object d2) throws MdxException {
			if (d2 == null) {
				return d1;
			}
			if (d1 == null) {
				Number n = FunctionUtil.toNumber(d2);
				if (n instanceof Integer) {
					return -n.intValue();
				} else {
					return -n.doubleValue();
				}
			}
			if (d1 instanceof Integer && d2 instanceof Integer) {
				return FunctionUtil.toNumber(d1).intValue() - FunctionUtil.toNumber(d2).intValue();
			}
			return FunctionUtil.toNumber(d1).doubleValue() - FunctionUtil.toNumber(d2).doubleValue();
		}
	}

	/**
	 * Unary value substract function : "-"(v1)
	 * 
	 */
	protected static class UnaryValueSubstract extends AFixedFunctionDefinition {

		/**
		 * @param type Type for output
		 * 
		 */
		public UnaryValueSubstract(Type type) {
			super("-", FunctionCategory.Value, Syntax.Prefix, type, type);
		}

		@Override
		public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {
			// Constant folding: when the argument is a literal scalar, the negation is done once
			// during resolution and replaced by a numeric literal; other arguments resolve
			// normally.
			Object o = FunctionUtil.asLiteralScalar(arguments.get(0));
			if (o != null) {
				Number r = operate(o);
				return Literal.createNumeric(r);
			}
			return super.resolve(arguments, resolver);
		}

		@Override
		public Collection<?> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
			return planner.planValue(getFirstArg(call));
		}

		@Override
		public Object evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
			Object v = evaluator.evaluateValue(getFirstArg(call));
			return operate(v);
		}

		/**
		 * Null stays null. An Integer stays an Integer (3 becomes -3), and any other number
		 * becomes a double, so a Long 3 becomes -3.0.
		 */
		protected Number operate(Object v) throws MdxException {
			if (v == null) {
				return null;
			}
			Number n = FunctionUtil.toNumber(v);
			if (n instanceof Integer) {
				return -n.intValue();
			} else {
				return -n.doubleValue();
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor)
				throws MdxException {
			// The result depends only on the first argument, taken as a value.
			return (R) visitor.evalAsValue(visitor.visitNthArg(call, 0));
		}
	}
}
