/*
 * Computes e raised to a numeric argument along three paths. Resolve folds a non-null literal
 * argument into a numeric literal, plan maps each planned candidate value, and evaluate applies
 * the same operate method to the evaluated number. Null is handled differently on each path.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunction;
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
 * Exp function
 * <p>
 * This class implements the <code>Exp</code> function, which calculates the power of the <i>e</i> constant
 * 
 *
 */
public class ExpFunction extends AFixedFunction {

	/**
	 * Constructor
	 */
	public ExpFunction() {
		super("Exp", FunctionCategory.Statistical, Syntax.Function, Type.NUMERIC, Type.NUMERIC);
	}

	/**
	 * @return the exponential of value (taken as 0 if null)
	 */
	protected Double operate(Number value) {
		// A null input is treated as 0, so evaluating a null argument yields exp(0) = 1.0.
		return Math.exp(value!=null?value.doubleValue():0);
	}

	@Override
	public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver)
			throws MdxException {
		// Check for literal scalar argument for immediate calculation
		if (FunctionUtil.isLiteralScalar(arguments.get(0))) {
			Object value = FunctionUtil.asLiteralScalar(arguments.get(0));
			// A null literal is not folded and falls through to the regular resolution.
			if (value!=null) {
				// For example, Exp(1) resolves to the numeric literal 2.718281828...
				return Literal.createScalar(Type.NUMERIC, operate(FunctionUtil.toNumber(value)));
			}
		}
		return super.resolve(arguments, resolver);
	}
	
	@Override
	public Collection<?> plan(IFunctionCall call, IExpressionPlanner planner)
			throws MdxException {
		Collection<Number> values = planner.planNumeric(getFirstArg(call));
		List<Number> result = new ArrayList<Number>(values.size());
		for(Number value:values) {
			// Null candidates stay null here, whereas evaluate turns a null argument into 1.0.
			if(value!=null) {
				result.add(operate(value));
			} else {
				result.add(null);
			}
		}
	    return result;
	}

	@Override
	public Object evaluate(IFunctionCall call, IExpressionEvaluator evaluator)
			throws MdxException {
		Number value = evaluator.evaluateNumeric(getFirstArg(call));
		return operate(value);
	}

	@Override
	public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
        R valueDep = (R) visitor.visitNthArg(call, 0);
    	// The argument's dependency is marked as evaluated as a value, and that becomes the
    	// function's dependency.
    	return (R) visitor.evalAsValue(valueDep);
	}

}
