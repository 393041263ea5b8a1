/*
 * Implements Hierarchize over a set with an optional keyword. Planning and dependencies pass
 * straight through to the set argument, and evaluation reorders only when the caller has set
 * ORDERED. That flag is cleared before the argument is evaluated. The result is then sorted with
 * HierarchizeOrder, whose boolean is true when the optional keyword is present.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.ExecutionFlag;
import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.impl.HierarchizeOrder;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.ASingleOptionalKeywordFunctionDefinition;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Collection;

/**
 * Implementation of {@code Hierarchize()} function.
 * 
 * 
 */
public class HierarchizeFunction extends AFunction {

    /** Serial Version UID */
    private static final long serialVersionUID = -6014721557155449213L;

    /**
     * Constructor.
     */
    public HierarchizeFunction() {
        super("Hierarchize");
        registerDefinition(new HierarchizeFunctionDefinition());
    }

    /**
     * Defines the {@code Hierarchize(Set[,PRE|POST])} function signature.
     * 
     */
    protected static class HierarchizeFunctionDefinition extends ASingleOptionalKeywordFunctionDefinition {
        /** Constructor */
        public HierarchizeFunctionDefinition() {
            // Returns a set from a set argument and an optional keyword argument built with
            // CoreFunctionKeyword.POST.
            super("Hierarchize", FunctionCategory.Set, CoreFunctionKeyword.POST, Syntax.Function, Type.SET, Type.SET, Type.KEYWORD);
        }

        @Override
        public Collection<?> plan(IFunctionCall call, IExpressionPlanner executor) throws MdxException {
            // The argument's planned sets are returned unchanged; only evaluate reorders.
            return executor.planSet(getFirstArg(call));
        }

        /**
         * hasAndSet returns ORDERED's previous value and clears it, so the argument itself is
         * evaluated without an ordering request.
         */
        @Override
        public Object evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
            // Read and clear the ordered flag before evaluating the argument
            boolean order = ((IEvaluationContext) evaluator.getContext()).hasAndSet(ExecutionFlag.ORDERED, false);

            // Evaluate the argument
            ISet set = evaluator.evaluateSet(getFirstArg(call));

            // If no order required
            if (!order) {
                // Without ORDERED, the set is returned in whatever order the argument produced.
                return set;
            } else {

                // Rebuild the result set and order it
                return Sets.order(set, new HierarchizeOrder(call.getArgs().size() > 1));
            }
        }

        /**
         * Dependencies are those of the set argument alone; the keyword is not visited.
         */
        @Override
        public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
            // Ignore the hierarchize function
            return visitor.visitNthArg(call, 0);
        }
    }
}
