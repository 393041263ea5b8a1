/*
 * Implements the MDX Order function over a set, a value expression and an optional ASC, DESC, BASC
 * or BDESC keyword. getValueOrderOption turns the keyword into a ValueOrderOption, and the nested
 * definition uses it in both plan and evaluate, falling back to ASC. Planning pre-plans the value
 * expression over the tuples of every candidate set; for ASC and DESC it also covers their
 * ancestors. Evaluation sorts the evaluated set with a ValueOrder comparator, but only when the
 * ORDERED execution flag was set on the context.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.pivot.mdx.ExecutionFlag;
import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.IPlanContext;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.AllowRecyclingProcedure;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.ASingleOptionalArgFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.IFunctionKeyword;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Collection;
import java.util.List;

/**
 * {@link IFunction} for Order.
 */
public class OrderFunction extends AFunction {

    private final static long serialVersionUID = -7990089643274627099L;

    /**
     * Constructor for OrderFunction
     */
    public OrderFunction() {
        super("Order");
        this.registerDefinition(new OrderFunctionDefinition());
    }

    /**
     * Extracts the value order option (ASC, DESC, etc.) from the passed {@link IExpression}
     * @param expression the expression holding an {@link IFunctionKeyword} to translate
     * @return the {@link ValueOrder.ValueOrderOption}
     * @throws MdxException
     */
    protected static ValueOrder.ValueOrderOption getValueOrderOption(IExpression expression) throws MdxException {
        // whichKeyword gives the keyword's position in this array, so the array order must match
        // the cases below: 1 is DESC, 2 is BASC and 3 is BDESC.
        int keyword = FunctionUtil.whichKeyword(expression,
                                                new IFunctionKeyword[] { CoreFunctionKeyword.ASC,
                                                                         CoreFunctionKeyword.DESC,
                                                                         CoreFunctionKeyword.BASC,
                                                                         CoreFunctionKeyword.BDESC},
                                                "Order");
        switch (keyword) {
        case 1:
            return ValueOrder.ValueOrderOption.DESC;
        case 2:
            return ValueOrder.ValueOrderOption.BASC;
        case 3:
            return ValueOrder.ValueOrderOption.BDESC;
        // Position 0, which is ASC, and any other returned value end here.
        default:
            // Default value is ASC
            return ValueOrder.ValueOrderOption.ASC;
        }
    }

    /**
     * {@link IFunctionDefinition} implementation for the Order function.
     */
    protected static class OrderFunctionDefinition extends ASingleOptionalArgFunctionDefinition {
        /**
         * Constructor for OrderFunctionDefinition
         */
        @SuppressWarnings("rawtypes")
        public OrderFunctionDefinition() {
            // Returns a set from a set, a value and the optional trailing keyword, so a call with
            // as many arguments as argTypes is one that carries the keyword.
            super("Order", FunctionCategory.Set, Syntax.Function, Type.SET, Type.SET, Type.VALUE, Type.KEYWORD);
        }

        /**
         * Returns the list of accepted parameters signature of the function:
         * a set, a value and an optional order keyword.
         * @return the list of accepted parameters
         */
        @Override
        public String getParametersSignature() {
            // Builds text of the form set, value[, ASC | DESC | BASC | BDESC] from the two types'
            // signature names and the option names.
            StringBuilder sb = new StringBuilder();

            sb.append(FunctionUtil.getSignatureName(Type.SET));
            sb.append(", ");
            sb.append(FunctionUtil.getSignatureName(Type.VALUE));
            sb.append("[, ").append(ValueOrder.ValueOrderOption.ASC);
            sb.append(" | ").append(ValueOrder.ValueOrderOption.DESC);
            sb.append(" | ").append(ValueOrder.ValueOrderOption.BASC);
            sb.append(" | ").append(ValueOrder.ValueOrderOption.BDESC).append(']');

            return sb.toString();
        }

        @Override
        public IExpression resolve(List<IExpression> arguments,
                                   IExpressionResolver resolver) throws MdxException {
            // Only a call that includes the keyword runs this lookup on it; the returned index is
            // discarded, and the check happens before the base class resolves the arguments.
            if (arguments.size() == this.argTypes.length) {
                FunctionUtil.whichKeyword(arguments.get(arguments.size() - 1),
                                          new IFunctionKeyword[] { CoreFunctionKeyword.ASC,
                                                                   CoreFunctionKeyword.DESC,
                                                                   CoreFunctionKeyword.BASC,
                                                                   CoreFunctionKeyword.BDESC},
                                          this.getName());
            }
            return super.resolve(arguments, resolver);
        }

        @SuppressWarnings("unchecked")
        @Override
        public Collection<ISet> plan(final IFunctionCall call, IExpressionPlanner planner) throws MdxException {
            // Candidate sets of the first argument; this same collection is returned as the plan
            // result.
            final Collection<ISet> toOrderSets = (Collection<ISet>) planner.planSet(this.getFirstArg(call));
            final IExpression valExp = this.getSecondArg(call);

            ValueOrder.ValueOrderOption valOO;

            // The same rule as resolve applies: the last argument is the keyword only when every
            // argument is present, and ASC is used otherwise.
            if (call.getArgs().size() == this.argTypes.length) {
                valOO = OrderFunction.getValueOrderOption(call.getArgs().get(call.getArgs().size() - 1));
            } else {
                valOO = ValueOrder.ValueOrderOption.ASC;
            }

            // BASC and BDESC are planned through FunctionUtil.planEvaluateValueForEach, with one
            // call per candidate set.
            if ((valOO == ValueOrder.ValueOrderOption.BASC) || (valOO == ValueOrder.ValueOrderOption.BDESC)) {
                // Preplan value for all choices

                for (final ISet toOrder : toOrderSets) {
                    FunctionUtil.planEvaluateValueForEach(planner, toOrder, valExp);
                }

            } else {
                // Preplan value for each tuple of the sets to order

                final IPlanContext context = (IPlanContext) planner.getContext();
                // Raises VALUE_EXECUTION while values are planned and keeps its old state, which
                // the finally block puts back even when planning fails.
                final boolean state = context.hasAndSet(ExecutionFlag.VALUE_EXECUTION, true);

                try {
                    for (final ISet toOrder : toOrderSets) {
                        // Read once per set and captured by the procedure, so each set gets a
                        // procedure sized to its own tuples.
                        final int hierarchyCount = toOrder.getHierarchyCount();
                        toOrder.forEachTuple(new AllowRecyclingProcedure<ITuple>() {
                            // Context members from before the walk; they are filled on the first
                            // tuple from what setMember returns and restored after every tuple.
                            IMdxMember[] snap = null;

                            @Override
                            public boolean execute(ITuple element) {
                                boolean initSnap = false;
                                if (null == snap) {
                                    initSnap = true;
                                    snap = new IMdxMember[hierarchyCount];
                                }

                                // For each position, the tuple's member is put in the context and
                                // the value planned, then each ancestor above depth 0 is planned,
                                // and the tuple's member is set again so later positions plan with
                                // it in place. Example: a member at depth 3 gives planValue calls
                                // at depths 3, 2 and 1.
                                for (int i = 0; i < hierarchyCount; i++) {
                                    if (initSnap) {
                                        snap[i] = context.setMember(element.getMember(i));
                                    } else {
                                        context.setMember(element.getMember(i));
                                    }
                                    try {
                                        planner.planValue(valExp);
                                        // ASC and DESC also compare the values of the ancestors
                                        // (ValueOrder.compare): plan them too
                                        for (IMdxMember a = element.getMember(i).getParent(); a != null && a.getDepth() > 0; a = a.getParent()) {
                                            context.setMember(a);
                                            planner.planValue(valExp);
                                        }
                                        context.setMember(element.getMember(i));
                                    } catch (MdxException t) {
                                        // execute cannot throw MdxException, so the failure is
                                        // wrapped unchecked here and turned back into an
                                        // MdxException by the outer catch.
                                        throw new QuartetRuntimeException(t);
                                    }
                                }
                                // Puts the snapshot back so the next tuple, and the code after the
                                // walk, see the context members as they were before.
                                context.setMembersQuick(snap);

                                return true;
                            }
                        }, false);
                    }
                } catch (Exception t) {
                    // Any failure, including the wrapped one, leaves this method as an
                    // MdxException.
                    throw new MdxException(t);
                } finally {
                    context.set(ExecutionFlag.VALUE_EXECUTION, state);
                }
            }

            return toOrderSets;
        }

        @Override
        public ISet evaluate(IFunctionCall call,
                             IExpressionEvaluator evaluator) throws MdxException {
            // Reads and clears the ORDERED flag before the inner set is evaluated; if the flag was
            // not set, the set is returned as evaluated, and the value and keyword are never used.
            boolean was_ordered = ((IEvaluationContext) evaluator.getContext()).hasAndSet(ExecutionFlag.ORDERED, false);

            ISet set = evaluator.evaluateSet(call.getArgs().get(0));
            if (!was_ordered)
                return set;

            ValueOrder.ValueOrderOption valOO;

            if (call.getArgs().size() == this.argTypes.length) {
                valOO = OrderFunction.getValueOrderOption(call.getArgs().get(call.getArgs().size() - 1));
            } else {
                valOO = ValueOrder.ValueOrderOption.ASC;
            }

            // The sort is done by Sets.order with a ValueOrder built from the evaluator, the value
            // expression and the chosen option.
            return Sets.order(set, new ValueOrder(evaluator, call.getArgs().get(1), valOO));
        }

        @Override
        public <R extends IExpressionDependency> R computeDependency(IFunctionCall call,
                                                                     IExpressionDependencyVisitor<R> visitor) throws MdxException {
            // Joins the set and the value expression as a value dependency; the keyword argument
            // is not visited.
            return visitor.joinedEvalAsValue(visitor.visitNthArg(call, 0), visitor.visitNthArg(call, 1));
        }
    }
}
