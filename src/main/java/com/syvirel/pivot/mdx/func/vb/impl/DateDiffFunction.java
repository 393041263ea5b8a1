/*
 * Computes the difference between two date-like values in the unit named by a string interval,
 * with the arithmetic delegated to ConversionFunctions.DateHelper.diff through compute. When all
 * three arguments are already literals, resolve computes the number once and replaces the call.
 * Otherwise the call is planned, with the interval as a string and both dates as values, and then
 * evaluated per cell.
 */
package com.syvirel.pivot.mdx.func.vb.impl;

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

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Dedicated implementation of the {@code DateDiff} function.
 * @see ConversionFunctions
 */
public class DateDiffFunction   extends  AFixedFunction {

    /** Serial UID. */
    private static final long serialVersionUID = 5586804091154590007L;

    /**
     * Constructor.
     */
    public DateDiffFunction() {
        // Declares a numeric result and three arguments: the interval string followed by two
        // untyped values.
        super("DateDiff", FunctionCategory.Value, Syntax.Function
                , Type.NUMERIC
                , Type.STRING, Type.VALUE, Type.VALUE);
    }

    @Override
    public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {
        // All three are read as literals, and folding happens only if each yields a non-null
        // value; any other argument falls back to the regular resolution path.
        String interval = FunctionUtil.asLiteralString(arguments.get(0));
        Object o1 = FunctionUtil.asLiteralScalar(arguments.get(1));
        Object o2 = FunctionUtil.asLiteralScalar(arguments.get(2));
        if(interval != null && o1 != null && o2 != null) {
            try {
                return Literal.createScalar(Type.NUMERIC, compute(interval, o1, o2));
            } catch (MdxException e) {
                // A failing computation becomes a literal holding the exception, so the error is
                // carried as the call's value instead of aborting resolution.
                return Literal.createValue(e);
            }
        }
        return super.resolve(arguments, resolver);
    }

    @Override
    public Collection<?> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
        // The plan order matches the argument order used by evaluate.
        planner.planString(getFirstArg(call));
        planner.planValue(getSecondArg(call));
        planner.planValue(getThirdArg(call));
        return FunctionUtil.NULL_SINGLETON_COLLEC;
    }

    /**
     * Both the resolution-time folding and this runtime path go through compute, so an override of
     * compute changes both.
     */
    @Override
    public Long evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {

        String interval = evaluator.evaluateString(getFirstArg(call));
        return compute(interval, evaluator.evaluateValue(getSecondArg(call)), evaluator.evaluateValue(getThirdArg(call)));
    }

    @Override
    public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {

        // Each argument contributes its value dependency, including the interval, because the
        // interval can itself be a computed expression.
        return visitor.union(Arrays.asList(
                visitor.evalAsValue(visitor.visitNthArg(call, 0))
                , visitor.evalAsValue(visitor.visitNthArg(call, 1))
                , visitor.evalAsValue(visitor.visitNthArg(call, 2))));
    }

    /**
     * Subclasses can override this hook to change how the difference is computed.
     */
    protected long compute(String interval, Object o1, Object o2)  throws MdxException {
        return ConversionFunctions.DateHelper.diff(interval, o1, o2);
    }
}
