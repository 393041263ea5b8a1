/*
 * Exposes a level's ordinal as the numeric Ordinal property. Planning maps each candidate level to
 * its ordinal. Evaluation returns the single evaluated level's ordinal after a null check. The
 * dependency is that of the level argument turned into a value.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunction;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * {@link IFunction} for the Ordinal function.
 */
public class OrdinalFunction extends AFixedFunction {

	private static final long serialVersionUID = -1831995396035524787L;

	/** Constructor for OrdinalFunction. */
	public OrdinalFunction() {
		super("Ordinal", FunctionCategory.Metadata,
				Syntax.Property, Type.NUMERIC, Type.LEVEL);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Collection<Integer> plan(final IFunctionCall call, IExpressionPlanner planner) throws MdxException {
		final Collection<IMdxLevel> levels = (Collection<IMdxLevel>) planner.planLevel(this.getFirstArg(call));
		// A set, so levels sharing an ordinal collapse into one entry; for example, candidate
		// levels at ordinals 1, 1 and 2 plan as {1, 2}.
		final Set<Integer> results = new HashSet<Integer>(levels.size());
		for (IMdxLevel level : levels) {
			// An unknown level is kept as a null entry instead of being skipped, so the plan still
			// shows that the result may be unknown.
			if (null == level) {
				results.add(null);
				continue;
			}
			results.add(level.getOrdinal());
		}		
		return results;
	}
	
	@Override
	public Integer evaluate(final IFunctionCall call,
			IExpressionEvaluator evaluator) throws MdxException {
		final IMdxLevel level = evaluator.evaluateLevel(this.getFirstArg(call));
		// A null level is rejected through FunctionUtil.checkNotNull, which is given argument
		// index 0 of this call.
		FunctionUtil.checkNotNull(level, call, 0);
		return level.getOrdinal();
	}
	
	@Override
	public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
		return visitor.toValue(visitor.visitNthArg(call,0));
	}
}
