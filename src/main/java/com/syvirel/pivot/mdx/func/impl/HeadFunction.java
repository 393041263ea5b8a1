package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.ASingleOptionalArgFunctionDefinition;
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
 * Implementation of the {@code Head} function.
 * 
 */
public class HeadFunction extends AFunction {

    /** Serial Version UID */
    private static final long serialVersionUID = -9092619569606452858L;

    /**
     * Constructor.
     */
    public HeadFunction() {
        super("Head");
        registerDefinition(new HeadFunctionDefinition());
    }

    /**
     * Definition of {@code Head(Set[,Num])}.
     * <p>
     * By definition, returns the first elements in a set.
     * <p>
     * The function is specialized in order to be resolved to an equivalent
     * {@code Subset()} function.
     * 
     */
    public static class HeadFunctionDefinition extends ASingleOptionalArgFunctionDefinition {
        /** Constructor */
        public HeadFunctionDefinition() {
            super("Head", FunctionCategory.Set, Syntax.Function, Type.SET, Type.SET, Type.NUMERIC);
        }

        /**
         * Head(set, n) becomes Subset(set, 0, n), with 0 as the index of the first tuple. Without
         * a count it becomes Subset(set, 0, 1), that is, the first tuple only.
         */
        @Override
        public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {
            // First element
            IExpression from = Literal.createNumeric(0);

            // Length of the subset
            IExpression count = arguments.size() > 1 ? arguments.get(1) : Literal.createNumeric(1);

            // Generate the subset
            return resolver.resolve(new UnresolvedFunctionCall("Subset", Arrays.asList(arguments.get(0), from, count), Syntax.Function));
        }

        /**
         * resolve replaces every call before planning, so this and the next two methods should be
         * unreachable. Throwing makes any path that skips resolve fail at once.
         */
        @Override
        public Collection<?> plan(IFunctionCall call, IExpressionPlanner executor) throws MdxException {
            // Function should not have been called
            throw new IllegalStateException();
        }

        @Override
        public Object evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
            // Function should not have been called
            throw new IllegalStateException();
        }

        @Override
        public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
            // Function should not have been called
            throw new IllegalStateException();
        }
    }

}
