/*
 * Implements Generate in two forms: for each tuple of the first argument, the context's current
 * members are set to that tuple and the second argument is evaluated. The per-tuple results are
 * then unioned into a set or joined into one string. GenerateEvaluator drives this loop for both
 * planning and evaluation. It pushes a context frame, calls the subclass hook onTuple for each
 * tuple, and stores any MdxException instead of throwing it, so every caller must check
 * getException after forEachTuple and rethrow. When the first argument is a defined set,
 * evaluation also records the named set, the tuple and its ordinal for each tuple.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.selsaren.util.impl.InterruptionUtil;
import com.syvirel.pivot.mdx.ExecutionFlag;
import com.syvirel.pivot.mdx.IDefinedSet;
import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExecutionContext;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IPlanContext;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.ResultFlag;
import com.syvirel.pivot.mdx.eval.IIterationProcedure;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.ASingleOptionalArgFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.ASingleOptionalKeywordFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.func.base.impl.MatchResult;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.IMatchResult;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * MDX Function implementation of {@code Generate()}.
 * 
 */
public class GenerateFunction extends AFunction {

    /** Serial Version UID */
    private static final long serialVersionUID = -5094624072135198141L;

    /**
     * Constructor.
     */
    public GenerateFunction() {
        super("Generate");
        // Both signatures share the name Generate: one returns a set and the other a string.
        registerDefinition(new GenerateSetDefinition());
        registerDefinition(new GenerateStringDefinition());
    }

    /**
     * Definition of {@code Generate(Set,Set[,keyword])} which returns a set.
     * 
     */
    protected static class GenerateSetDefinition extends ASingleOptionalKeywordFunctionDefinition {
        /** Constructor */
        public GenerateSetDefinition() {
            // Returns a set from two set arguments, followed by an optional keyword argument built
            // with CoreFunctionKeyword.ALL.
            super("Generate", FunctionCategory.Set, CoreFunctionKeyword.ALL, Syntax.Function, Type.SET, Type.SET, Type.SET, Type.KEYWORD);
        }

        /**
         * Plans the second argument once per tuple of every planned alternative of the first
         * argument. EXACT_MATCH is reported only when the first argument plans to exactly one set
         * with that flag and every per-tuple plan also yields exactly one set with the flag.
         * isExactMatch is a one-element array so that the anonymous evaluator can update it.
         */
        @Override
        public Collection<ISet> plan(final IFunctionCall call, final IExpressionPlanner planner) throws MdxException {
            final IExpression expression = getSecondArg(call);
            final IExecutionContext context = (IExecutionContext) planner.getContext();

            // Plan the set to iterate over
            final Collection<ISet> leftSets = planner.planSet(getFirstArg(call));

            // Set flag
            final boolean[] isExactMatch = new boolean[] { leftSets.size() == 1 && ((IPlanContext) planner.getContext()).has(ResultFlag.EXACT_MATCH) };

            // Evaluate generate set
            final ArrayList<ArrayList<ISet>> sets = new ArrayList<ArrayList<ISet>>();
            final GenerateEvaluator evaluator = new GenerateEvaluator(context) {

                @Override
                protected void onTuple(ITuple element) throws MdxException {
                    // Each tuple's alternatives are merged into the accumulated lists by
                    // FunctionUtil.appendAndFork; each list left in sets afterward becomes one
                    // planned result set.
                    Collection<ISet> rightSets = planner.planSet(expression);
                    FunctionUtil.appendAndFork(sets, rightSets);
                    isExactMatch[0] &= rightSets.size() == 1 && context.has(ResultFlag.EXACT_MATCH);
                }
            };

            // Build the final result
            List<ISet> results = new ArrayList<ISet>();
            // Each planned alternative of the first argument is iterated separately, and sets is
            // cleared first so that lists from the previous alternative are not carried over.
            for (final ISet left : leftSets) {
                // Evaluate the generate
                sets.clear();

                // VALUE_EXECUTION is forced on while the per-tuple plans run. Its previous value
                // is restored in finally, so the flag does not stay set for the rest of planning
                // even when iteration throws.
                boolean state = context.hasAndSet(ExecutionFlag.VALUE_EXECUTION, true);
                try {
                    // Tuples are visited without requesting order here, unlike evaluate, which
                    // passes true.
                    evaluator.forEachTuple(left, false);
                } finally {
                    context.set(ExecutionFlag.VALUE_EXECUTION, state);
                }
                // The same evaluator serves every alternative and its stored exception is never
                // cleared, so a failure must be rethrown at once.
                if (evaluator.getException() != null)
                    throw evaluator.getException();

                // Build the result and append it
                for (ArrayList<ISet> setsToUnion : sets) {
                    // Each forked list is unioned into one set, so results holds one set per list
                    // for every alternative of the first argument.
                    results.add(Sets.union(setsToUnion, false, false, true));
                }
            }

            // Set flag
            ((IPlanContext) planner.getContext()).set(ResultFlag.EXACT_MATCH, isExactMatch[0]);

            return results;
        }

        /**
         * Evaluates the source set, then evaluates the second argument once per tuple in set
         * order, and unions the collected sets using the distinct result and the context's ORDERED
         * flag.
         */
        @Override
        public ISet evaluate(final IFunctionCall call, final IExpressionEvaluator evaluator) throws MdxException {
            IEvaluationContext context = (IEvaluationContext) evaluator.getContext();

            // Determine if the result is distinct
            boolean distinct = context.has(ExecutionFlag.DISTINCT) || call.getArgs().size() == 2;
            // Distinct is true with only two arguments, or when DISTINCT was already set; with the
            // keyword given and no prior DISTINCT, it is false. The value is written to the
            // context before any argument is evaluated.
            context.set(ExecutionFlag.DISTINCT, distinct);

            // Evaluate the set to iterate over
            final IExpression setExpression = getFirstArg(call);
            // NON_EMPTY is switched off only while the source set is evaluated, and its prior
            // value is put back afterward, so the second argument still runs under the caller's
            // setting.
            boolean state = context.hasAndSet(ExecutionFlag.NON_EMPTY, false);
            final ISet set = evaluator.evaluateSet(setExpression);
            context.set(ExecutionFlag.NON_EMPTY, state);

            final IExpression expression = getSecondArg(call);
            // Evaluate generate set
            final ArrayList<ISet> sets = new ArrayList<ISet>();
            GenerateEvaluator e;
            // For an ordinary set expression, each tuple only updates the current members; a
            // defined set also gets its iteration state recorded.
            if (!(setExpression instanceof IDefinedSet)) {
                e = new GenerateEvaluator(context) {

                    @Override
                    protected void onTuple(ITuple element) throws MdxException {
                        sets.add(evaluator.evaluateSet(expression));
                    }
                };
            } else {
                e = new GenerateEvaluator(context) {

                    // Ordinals count from 1, so the third tuple visited is recorded with ordinal
                    // 3.
                    int ordinal = 1;
                    String namedSet = ((IDefinedSet) setExpression).getName();

                    @Override
                    protected void onTuple(ITuple element) throws MdxException {
                        // The named set, ordinal and tuple are recorded before the second argument
                        // is evaluated, so that evaluation can see them.
                        context.setCurrentIteration(namedSet, ordinal, element);
                        sets.add(evaluator.evaluateSet(expression));
                        ordinal++;
                    }
                };
                // This extra frame is pushed only for a defined set. It wraps the frame that
                // GenerateEvaluator.forEachTuple pushes itself, and the matching condition in
                // finally pops it.
                context.push();
            }
            // Set before iterating so that every per-tuple evaluation runs with VALUE_EXECUTION
            // on.
            context.set(ExecutionFlag.VALUE_EXECUTION, true);
            try {
                // Passing true requests ordered iteration, so the per-tuple sets are collected in
                // the source set's order.
                e.forEachTuple(set, true);
            } finally {
                if (setExpression instanceof IDefinedSet)
                    context.pop();
            }

            // Rethrows the failure stored by onTuple, if any, before any union is built.
            if (e.getException() != null)
                throw e.getException();

            // Build the result
            return Sets.union(sets, !distinct, context.has(ExecutionFlag.ORDERED), false);
        }

        /**
         * Only the first two arguments feed the dependency; the optional keyword is not visited.
         */
        @SuppressWarnings("unchecked")
        @Override
        public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
            return (R) visitor.generateSet(visitor.visitNthArg(call, 0), visitor.visitNthArg(call, 1));
        }
    }

    /**
     * Definition of {@code Generate(Set,String[,String])} which returns a
     * string.
     * 
     */
    protected static class GenerateStringDefinition extends ASingleOptionalArgFunctionDefinition {
        /** Constructor */
        public GenerateStringDefinition() {
            // Returns a string from a set, a value expression evaluated per tuple, and an optional
            // string delimiter.
            super("Generate", FunctionCategory.Set, Syntax.Function, Type.STRING, Type.SET, Type.VALUE, Type.STRING);
        }

        /**
         * types[1] is read only after the base match succeeds, because of the short-circuit; a
         * tuple in that position fails the match even when the base types fit.
         */
        @Override
        public IMatchResult match(Type[] types) {
            IMatchResult r = super.match(types);
            // Reject a tuple as second argument
            return MatchResult.FAILED_MATCH == r || Type.TUPLE == types[1] ? MatchResult.FAILED_MATCH : r;
        }

        /**
         * Plans the value expression for each tuple of each planned alternative of the set with
         * VALUE_EXECUTION on, restoring the flag in finally, and then plans the delimiter if one
         * is given.
         */
        @Override
        public Collection<Object> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
            boolean state = ((IPlanContext) planner.getContext()).hasAndSet(ExecutionFlag.VALUE_EXECUTION, true);
            try {
                for (ISet left : planner.planSet(getFirstArg(call))) {
                    // Evaluate the generate value
                    FunctionUtil.planEvaluateValueForEach(planner, left, getSecondArg(call));
                }
            } finally {
                ((IPlanContext) planner.getContext()).set(ExecutionFlag.VALUE_EXECUTION, state);
            }

            // If optional arg exists
            if (call.getArgs().size() > 2)
                planner.planString(getThirdArg(call));

            // The result is a one-element collection holding null rather than any planned string.
            return Collections.singleton(null);
        }

        /**
         * Joins the second argument's value for each tuple, in set order, with the delimiter
         * placed between the values.
         */
        @Override
        public String evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
            // Clear the optimization flags
            IEvaluationContext context = (IEvaluationContext) evaluator.getContext();
            // Optimization flags are cleared before anything is evaluated, so none of them reach
            // the source set, the delimiter or the values.
            context.clearOptimizationExecutionFlags();

            // Evaluate the set to iterate over
            final IExpression setExpression = getFirstArg(call);
            boolean state = context.hasAndSet(ExecutionFlag.NON_EMPTY, false);
            final ISet set = evaluator.evaluateSet(setExpression);
            context.set(ExecutionFlag.NON_EMPTY, state);

            // Evaluate the delimiter
            final String delimiter;
            // The delimiter is evaluated once, after the source set and before any tuple. It
            // becomes the empty string when absent.
            if (call.getArgs().size() > 2) {
                delimiter = evaluator.evaluateString(getThirdArg(call));
            } else {
                delimiter = "";
            }

            final IExpression expression = getSecondArg(call);
            // Evaluate generate string
            final StringBuffer buffer = new StringBuffer();

            GenerateEvaluator evalutator;
            if (!(setExpression instanceof IDefinedSet)) {
                evalutator = new GenerateEvaluator(context) {

                    @Override
                    protected void onTuple(ITuple element) throws MdxException {
                        // The delimiter is written before every value, including the first, and is
                        // stripped once at the end. StringBuffer.append writes a null value as
                        // "null".
                        buffer.append(delimiter);
                        buffer.append(evaluator.evaluateValue(expression));
                    }
                };
            } else {
                evalutator = new GenerateEvaluator(context) {

                    // Ordinals count from 1, as in the set form.
                    int ordinal = 1;
                    final String namedSet = ((IDefinedSet) setExpression).getName();

                    @Override
                    protected void onTuple(ITuple element) throws MdxException {
                        buffer.append(delimiter);
                        // Appending the delimiter before recording the iteration does not affect
                        // the text, since the delimiter was already evaluated.
                        context.setCurrentIteration(namedSet, ordinal, element);
                        buffer.append(evaluator.evaluateValue(expression));
                        ordinal++;
                    }
                };
                // Pushed only for a defined set and popped by the matching condition in finally.
                context.push();
            }
            context.set(ExecutionFlag.VALUE_EXECUTION, true);
            try {
                // Ordered iteration keeps the values in the source set's order.
                evalutator.forEachTuple(set, true);
            } finally {
                if (setExpression instanceof IDefinedSet)
                    context.pop();
            }

            // A stored onTuple failure is rethrown instead of returning a partial string.
            if (evalutator.getException() != null)
                throw evalutator.getException();

            // Build the result
            if (delimiter.length() > 0 && buffer.length() > 0) {
                // Drops the leading delimiter: with delimiter ", " and values a and b, the buffer
                // holds ", a, b" and the result is "a, b".
                return buffer.substring(delimiter.length());
            } else {
                // Reached with an empty delimiter or an empty buffer; an empty set gives "".
                return buffer.toString();
            }
        }

        /**
         * Joins the set and value arguments as a value evaluation, adds the delimiter as a side
         * evaluation when present, and converts the whole to a value.
         */
        @SuppressWarnings("unchecked")
        @Override
        public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
            R dep = (R) visitor.joinedEvalAsValue(visitor.visitNthArg(call, 0), visitor.visitNthArg(call, 1));
            if (call.getArgs().size() > 2) {
                dep = (R) visitor.sideEval(dep, visitor.visitNthArg(call, 2));
            }
            return (R) visitor.toValue(dep);
        }
    }

    /**
     * Procedure for {@code Generate(Set,Value/String)}..
     * 
     */
    public static abstract class GenerateEvaluator implements IIterationProcedure<ITuple> {
        /** If iteration allow cursor recycling */
        protected final boolean allowRecycling;

        /** The evaluation context */
        protected final IExecutionContext context;

        /** The exception if any */
        protected MdxException exception = null;

        /**
         * Constructor.
         * 
         * @param context
         *            the execution context
         */
        public GenerateEvaluator(IExecutionContext context) {
            // Defaults to no cursor recycling; every evaluator built in this file uses this
            // constructor.
            this(context, false);
        }

        /**
         * Constructor.
         * 
         * @param context
         *            the execution context
         * @param allowRecycling
         *            if iteration allows cursor recycling
         */
        public GenerateEvaluator(IExecutionContext context, boolean allowRecycling) {
            this.context = context;
            this.allowRecycling = allowRecycling;
        }

        /**
         * For each tuple, checks for interruption, makes the tuple the context's current members,
         * then runs onTuple.
         */
        @Override
        public boolean execute(final ITuple element) {
            InterruptionUtil.checkInterruption();

            // Update the context
            context.setMembersQuick(element);

            // execute cannot declare MdxException, so a failure is stored in exception and false
            // is returned; the caller reads it through getException.
            try {
                // Evaluate value and appends it
                onTuple(element);

            } catch (MdxException e) {
                // We cannot throw an exception not declared in the
                // execute() method
                this.exception = e;
                return false;
            }
            return true;
        }

        /**
         * Treatment on a tuple.
         * 
         * @param element
         *            the current tuple to treat
         */
        protected abstract void onTuple(ITuple element) throws MdxException;

        /**
         * Evaluates tuples in a set.
         * 
         * @param set
         *            the set on which to iterate
         * @param ordered
         *            if the iteration is ordered
         */
        public void forEachTuple(final ISet set, boolean ordered) {
            // Enter next iteration
            context.push();
            // Pushes before iterating and pops in finally, so the member changes made per tuple
            // stay inside a frame that is removed even when iteration throws.
            try {
                set.forEachTuple(this, ordered);
            } finally {
                // Enter previous iteration
                context.pop();
            }
        }

        /**
         * @return the exception
         */
        public MdxException getException() {
            // Null unless an onTuple call failed; it is never reset once stored.
            return exception;
        }

        @Override
        public boolean allowCursorRecycling() {
            // Reports the value given at construction to the iterating set.
            return allowRecycling;
        }
    }
}
