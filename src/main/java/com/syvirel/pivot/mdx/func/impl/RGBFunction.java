/*
 * Computes an RGB colour as one int from three components, through two definitions: one for
 * numeric arguments and one for value arguments. Both fold the call into a numeric literal at
 * resolve time when all three arguments are literal numbers, and otherwise defer to the base
 * resolve. At evaluation a null component counts as 0, each component is clamped to [0, 255], and
 * computeRBG packs them with red in the low byte. Planning only asks for the three arguments and
 * returns the null singleton collection, as with other scalar functions here.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.ConversionUtil;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.statement.impl.Literal;

import java.util.Collection;
import java.util.List;

public class RGBFunction extends AFunction {

	private static final long serialVersionUID = 3880602239561797426L;

	public RGBFunction() {
		super("RGB");

		registerDefinition(new RGBNumericFunctionDefinition());
		registerDefinition(new RGBValueFunctionDefinition());
	}

	/**
	 * Handles calls whose three arguments are typed numeric; the first Type passed to super is the
	 * numeric result, followed by the three argument types.
	 */
	protected static class RGBNumericFunctionDefinition extends AFixedFunctionDefinition {
		public RGBNumericFunctionDefinition() {
			super("RGB", FunctionCategory.Other, Syntax.Function, Type.NUMERIC, Type.NUMERIC, Type.NUMERIC, Type.NUMERIC);
		}

		@Override
		public IExpression resolve(final List<IExpression> arguments, final IExpressionResolver resolver) throws MdxException {
			final Number r = FunctionUtil.asLiteralNumber(arguments.get(0));
			final Number g = FunctionUtil.asLiteralNumber(arguments.get(1));
			final Number b = FunctionUtil.asLiteralNumber(arguments.get(2));
			// Folding needs all three literals; a single non-literal argument sends the call
			// through normal resolution. intValue truncates, so a literal 12.9 becomes 12.
			if (null != r && null != g && null != b) {
				return Literal.createNumeric(computeRBG(r.intValue(), g.intValue(), b.intValue()));
			} else {
				return super.resolve(arguments, resolver);
			}
		}

		@Override
		public Collection<?> plan(final IFunctionCall call, final IExpressionPlanner planner) throws MdxException {
			planner.planNumeric(getFirstArg(call));
			planner.planNumeric(getSecondArg(call));
			planner.planNumeric(getThirdArg(call));
			return FunctionUtil.NULL_SINGLETON_COLLEC;
		}

		@Override
		public Object evaluate(final IFunctionCall call, final IExpressionEvaluator evaluator) throws MdxException {
			final Number rN = evaluator.evaluateNumeric(getFirstArg(call));
			final Number gN = evaluator.evaluateNumeric(getSecondArg(call));
			final Number bN = evaluator.evaluateNumeric(getThirdArg(call));
			// A null component, such as an empty cell, is treated as 0 rather than making the
			// whole result null.
			final int r = null != rN ? rN.intValue() : 0;
			final int g = null != gN ? gN.intValue() : 0;
			final int b = null != bN ? bN.intValue() : 0;

			return computeRBG(r, g, b);
		}
		
		/**
		 * The first argument's dependency is taken as a value, and the other two are combined as
		 * side evaluations so their errors still surface.
		 */
		@Override
		public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
			R dep = visitor.evalAsValue(visitor.visitNthArg(call, 0));
			dep = visitor.sideEval(dep, visitor.visitNthArg(call, 1));
			dep = visitor.sideEval(dep, visitor.visitNthArg(call, 2));
			return dep;
		}
	}

	/**
	 * Same behaviour as the numeric definition, but accepts arguments of value type, which are
	 * converted with ConversionUtil at evaluation.
	 */
	protected static class RGBValueFunctionDefinition extends AFixedFunctionDefinition {
		public RGBValueFunctionDefinition() {
			super("RGB", FunctionCategory.Other, Syntax.Function, Type.NUMERIC, Type.VALUE, Type.VALUE, Type.VALUE);
		}

		@Override
		public IExpression resolve(final List<IExpression> arguments, final IExpressionResolver resolver) throws MdxException {
			final Number r = FunctionUtil.asLiteralNumber(arguments.get(0));
			final Number g = FunctionUtil.asLiteralNumber(arguments.get(1));
			final Number b = FunctionUtil.asLiteralNumber(arguments.get(2));

			if (null != r && null != g && null != b) {
				return Literal.createNumeric(computeRBG(r.intValue(), g.intValue(), b.intValue()));
			} else {
				return super.resolve(arguments, resolver);
			}
		}

		@Override
		public Collection<?> plan(final IFunctionCall call, final IExpressionPlanner planner) throws MdxException {
			planner.planValue(getFirstArg(call));
			planner.planValue(getSecondArg(call));
			planner.planValue(getThirdArg(call));
			return FunctionUtil.NULL_SINGLETON_COLLEC;
		}

		@Override
		public Object evaluate(final IFunctionCall call, final IExpressionEvaluator evaluator) throws MdxException {
			// A component that does not come back as a number from toNumber is handled like a
			// missing one and becomes 0 below.
			final Number rN = ConversionUtil.toNumber(evaluator.evaluateValue(getFirstArg(call)));
			final Number gN = ConversionUtil.toNumber(evaluator.evaluateValue(getSecondArg(call)));
			final Number bN = ConversionUtil.toNumber(evaluator.evaluateValue(getThirdArg(call)));

			final int r = null != rN ? rN.intValue() : 0;
			final int g = null != gN ? gN.intValue() : 0;
			final int b = null != bN ? bN.intValue() : 0;

			return computeRBG(r, g, b);
		}
		
		@Override
		public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
			R dep = visitor.evalAsValue(visitor.visitNthArg(call, 0));
			dep = visitor.sideEval(dep, visitor.visitNthArg(call, 1));
			dep = visitor.sideEval(dep, visitor.visitNthArg(call, 2));
			return dep;
		}
	}

	/** Packs the clamped components as red | green << 8 | blue << 16. */
	public static int computeRBG(final int r, final int g, final int b) {
		// Example: (300, -5, 16) clamps to (255, 0, 16), giving 255 | 0 | 16 << 16 = 1048831. Blue
		// occupies bits 16 to 23, so the result stays within 0 to 16777215 and is never negative.
		return cutValues(r) | (cutValues(g) << 8) | (cutValues(b) << 16);
	}

    /** Clamps a component to the range [0, 255]. */
    protected static int cutValues(int r) {
		// Clamping happens before shifting, so an out-of-range component cannot spill into its
		// neighbour's byte.
		if (r > 255) {
			return 255;
		} else if (r < 0) {
			return 0;
		} else {
			return r;
		}
	}

}
