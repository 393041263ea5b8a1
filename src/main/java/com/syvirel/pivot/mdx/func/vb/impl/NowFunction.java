/*
 * Returns the current date. Outside REAL_TIME execution, resolve replaces the call with a literal
 * holding the moment of resolution, so every evaluation of that query sees one instant. Under
 * REAL_TIME, the call survives and evaluate builds a fresh Date each time.
 */
package com.syvirel.pivot.mdx.func.vb.impl;

import com.syvirel.pivot.mdx.ExecutionFlag;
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

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Dedicated implementation of the {@code Now} function.
 * Resolved to a literal date unless the query runs in real time.
 */
public class NowFunction extends AFixedFunction {

    /**
     * Serial UID.
     */
    private static final long serialVersionUID = 5586804091154590007L;

    public NowFunction() {
        // Takes no arguments and declares an untyped value result.
        super("Now", FunctionCategory.Value, Syntax.Function, Type.VALUE);
    }

    @Override
    public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {

        // Under real time the call is kept, so each evaluation reads the clock again.
        if (resolver.getContext().has(ExecutionFlag.REAL_TIME)) {
            return super.resolve(arguments, resolver);
        }
        // The date is fixed once here, at resolution.
        return Literal.createValue(new Date());
    }

    @Override
    public Collection<?> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
        // There are no arguments, so nothing is planned.
        return FunctionUtil.NULL_SINGLETON_COLLEC;
    }

    @Override
    public Object evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
        return new Date();
    }

    @Override
    public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
        // With no arguments, the result depends on no other expression.
        return visitor.getEmptyDependency();
    }
}
