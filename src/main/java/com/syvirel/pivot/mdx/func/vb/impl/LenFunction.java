/*
 * Computes the length of a value's text. Booleans count as 1, other values count as the length of
 * their toString, and a null value yields null. A literal argument is folded into a numeric
 * literal during resolution. Any other argument is planned and evaluated per call, and both of
 * those steps first clear the optimization execution flags on their context.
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
import java.util.List;

/**
 * Dedicated implementation of the {@code Len} function.
 *
 */
public class LenFunction extends AFixedFunction {

    /**
     * Serial UID.
     */
    private static final long serialVersionUID = 5096423250371317282L;

    /**
     * Constructor.
     */
    public LenFunction() {
        // Declares a numeric result and a single untyped argument.
        super("Len", FunctionCategory.Value, Syntax.Function, Type.NUMERIC, Type.VALUE);
    }

    /**
     * @param value a non null value
     * @return 1 for a boolean, otherwise the length of the string representation of the given {@code value}
     */
    protected int len(Object value) {
        // Both callers check for null before calling, so this holds on every path shown here.
        assert value != null;

        // Without this case, true would count 4 and false 5; both are reported as 1.
        if (value instanceof Boolean)
            return 1;

        // For example, a Double 12.5 prints as "12.5" and gives 4.
        return value.toString().length();
    }

    @Override
    public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {

        // Fetch the first arg
        IExpression exp = arguments.get(0);

        // Try to compute result
        Object value = FunctionUtil.asLiteralScalar(exp);
        // A null here means the argument is not a usable literal, so the length is left for
        // runtime evaluation.
        if (null != value) {
            return Literal.createNumeric(len(value));
        }

        // Delegate
        return super.resolve(arguments, resolver);
    }

    /**
     * Clears the optimization flags before planning the argument, mirroring evaluate, which clears
     * them again at runtime.
     */
    @Override
    public Collection<?> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {

        // Optimization
        ((IPlanContext) planner.getContext()).clearOptimizationExecutionFlags();

        // Plan computation
        planner.planValue(getFirstArg(call));

        // Done
        return FunctionUtil.NULL_SINGLETON_COLLEC;
    }

    @Override
    public Object evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {

        // Optimization
        ((IEvaluationContext) evaluator.getContext()).clearOptimizationExecutionFlags();

        // Evaluate value
        Object value = evaluator.evaluateValue(getFirstArg(call));

        // Check nulls
        if (null == value) {
            // A null input propagates as null instead of being reported as length 0.
            return null;
        }

        // Done
        return len(value);
    }

    /**
     * The result depends only on the value of the single argument.
     */
    @Override
    public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
        return visitor.evalAsValue(visitor.visitNthArg(call, 0));
    }
}
