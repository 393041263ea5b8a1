/*
 * Returns the hierarchy of a member or a level, through two signatures sharing one abstract base.
 * Both first reduce the argument to a level and then read that level's hierarchy. The member form
 * gets its level by handing the whole call to a shared LevelFunction; the level form plans or
 * evaluates its argument directly. Planning collects hierarchies into a set, so levels of one
 * hierarchy collapse into one entry and a null level stays as a null entry.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The {@code Hierarchy} function returns the hierarchy of its argument
 * <p>
 * The {@code Hierarchy} function accept members and levels.
 * 
 */
public class HierarchyFunction extends AFunction {

    /** Serial Version UID */
    private static final long serialVersionUID = -5429115986522143542L;

    /**
     * Constructor.
     */
    public HierarchyFunction() {
        super("Hierarchy");
        // The member and level signatures differ only in argument type and in how the level is
        // obtained.
        registerDefinition(new MemberHierarchyFunctionDefinition());
        registerDefinition(new LevelHierarchyFunctionDefinition());
    }

    /**
     * Abstract definition of {@code Hierarchy(MetaData)}.
     * 
     */
    protected static abstract class AHierarchyFunctionDefinition extends AFixedFunctionDefinition {
        /**
         * Constructor.
         * 
         * @param argType
         *            Type of argument supported for this signature
         */
        public AHierarchyFunctionDefinition(Type argType) {
            // Property syntax with a hierarchy result and a single argument whose type each
            // subclass supplies.
            super("Hierarchy", FunctionCategory.Metadata, Syntax.Property, Type.HIERARCHY, argType);
        }

        @SuppressWarnings("unchecked")
        @Override
        public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
            R depLevel = visitor.visitNthArg(call, 0);
            // The dependency is the argument's own, marked as not evaluable as a value.
            return (R) visitor.cannotBeEvaluatedAsValue(depLevel);
        }
    }

    /**
     * The {@code Hierarchy(Member)} function.
     * 
     */
    protected static class MemberHierarchyFunctionDefinition extends AHierarchyFunctionDefinition {
        /**
         * Use the {@code Level(Member)} function to get a member level.
         */
        protected static final LevelFunction helper = new LevelFunction();

        /** Constructor */
        public MemberHierarchyFunctionDefinition() {
            // Accepts a member as the single argument.
            super(Type.MEMBER);
        }

        @Override
        public Collection<IMdxHierarchy> plan(final IFunctionCall call, final IExpressionPlanner planner) throws MdxException {
            // The same call is passed to the LevelFunction helper, which yields the member's
            // possible levels.
            Collection<IMdxLevel> levels = helper.plan(call, planner);
            // Sized from the levels, though duplicate hierarchies merge: two levels of one
            // hierarchy give a single entry.
            Set<IMdxHierarchy> results = new HashSet<IMdxHierarchy>(levels.size());
            for (IMdxLevel level : levels) {
                // A null level maps to a null hierarchy rather than being skipped.
                if (null == level) {
                    results.add(null);
                } else {
                    results.add(level.getHierarchy());
                }
            }
            return results;
        }

        /**
         * Evaluates the member's level through the helper and returns that level's hierarchy.
         */
        @Override
        public IMdxHierarchy evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
            // Evaluate the level
            IMdxLevel level = helper.evaluate(call, evaluator);

            // Return its hierarchy
            return level.getHierarchy();
        }

    }

    /**
     * The {@code Hierarchy(Level)} function.
     * 
     */
    protected static class LevelHierarchyFunctionDefinition extends AHierarchyFunctionDefinition {
        /** Constructor */
        public LevelHierarchyFunctionDefinition() {
            // Accepts a level as the single argument.
            super(Type.LEVEL);
        }

        @Override
        public Collection<IMdxHierarchy> plan(final IFunctionCall call, final IExpressionPlanner planner) throws MdxException {
            // The argument's possible levels are planned directly, with no helper.
            Collection<IMdxLevel> levels = planner.planLevel(getFirstArg(call));
            Set<IMdxHierarchy> results = new HashSet<IMdxHierarchy>(levels.size());
            for (IMdxLevel level : levels) {
                if (null == level) {
                    // A null level is kept as a null hierarchy, as in the member form.
                    results.add(null);
                } else {
                    results.add(level.getHierarchy());
                }
            }
            return results;
        }

        @Override
        public IMdxHierarchy evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
            // Evaluate the level
            IMdxLevel level = evaluator.evaluateLevel(getFirstArg(call));
            // Checks the level from argument 0 against null before its hierarchy is read.
            FunctionUtil.checkNotNull(level, call, 0);

            // Return its hierarchy
            return level.getHierarchy();
        }

    }
}
