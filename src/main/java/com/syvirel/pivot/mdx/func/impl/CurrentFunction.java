/*
 * Implements the Current property, which takes a set and yields a tuple. Planning accepts only a
 * defined set as argument, plans it and gathers the tuples of every planned set into a hash set,
 * so duplicates collapse and order is lost. Evaluation instead looks up, by the set's name, the
 * tuple the evaluation context is currently iterating on for that set. The dependency is just that
 * of the argument.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IDefinedSet;
import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.NoRecyclingProcedure;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunction;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class CurrentFunction extends AFixedFunction {

	/** Serial Version UID */
	private static final long serialVersionUID = 4273493337639115438L;

	/**
	 * Constructor
	 */
	public CurrentFunction() {
		super("Current", FunctionCategory.Navigation, Syntax.Property, Type.TUPLE, Type.SET);
	}

	@Override
	public Collection<ITuple> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
		IExpression exp = getFirstArg(call);
		if (!(exp instanceof IDefinedSet)) {
			// Evaluation casts the argument to IDefinedSet without a check, so any other
			// expression is rejected here with an MdxException.
			throw new MdxException("Current" + "can only be called on named set or on aliased named set: " + exp);
		}
		
		Collection<ISet> sets = planner.planSet(exp);
		final Set<ITuple> result = new HashSet<ITuple>();
		for (ISet set : sets) {
			set.forEachTuple(new NoRecyclingProcedure<ITuple>() {
				@Override
				public boolean execute(ITuple element) {
					result.add(element);
					// Returning true keeps the traversal going so that every tuple of the set is
					// collected.
					return true;
				}
			}, false);
		}
		
		if (result.isEmpty()) {
			// When the planned sets hold no tuple, the null singleton collection from FunctionUtil
			// is returned instead of an empty collection.
			return FunctionUtil.getNullSingletonCollection();
		} else {
			return result;
		}
	}

	@Override
	public ITuple evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
		
		IDefinedSet exp = (IDefinedSet)getFirstArg(call);
		
		String namedSet = exp.getName();
		ITuple result = ((IEvaluationContext)evaluator.getContext()).getCurrentTupleIteration(namedSet);
		// A null tuple means the context has no current iteration for this named set; the
		// exception message carries only the set name.
		if (null == result) {
			throw new MdxException(namedSet);
		}
		
		return result;
	}

	@Override
	public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
		return visitor.visitNthArg(call, 0);
	}
}
