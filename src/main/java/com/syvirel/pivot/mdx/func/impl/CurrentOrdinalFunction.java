/*
 * Implements CurrentOrdinal, which returns as a number the position the current iteration has
 * reached over a named set. Planning only checks that the argument is a named-set reference and
 * yields the null singleton collection, because the ordinal is read from the iteration state at
 * evaluation time. Evaluation reads the ordinal from the evaluation context by the set's name and
 * fails when the context returns none.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.INamedSetReference;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunction;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Collection;

/**
 * Function of <b>Current scope</b>.
 * 
 * Returns the current iteration ordinal over the named set given as argument. 
 * 
 *
 */
public class CurrentOrdinalFunction extends AFixedFunction {

	/** Serial Version UID */
	private static final long serialVersionUID = -342562065195365035L;

	/**
	 * Constructor
	 */
	public CurrentOrdinalFunction() {
		super("CurrentOrdinal", FunctionCategory.Navigation, Syntax.Property, Type.NUMERIC, Type.SET);
	}

	
	@Override
	public Collection<Integer> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
		IExpression exp = call.getArgs().get(0);
		if (!(exp instanceof INamedSetReference)) {
			// Evaluation casts the argument to INamedSetReference without a check, so other
			// expressions are rejected here.
			throw new MdxException("CurrentOrdinal" + "can only be called on named set: " + exp);
		}
		
		return FunctionUtil.getNullSingletonCollection();
	}

	@Override
	public Integer evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
		IExpression exp = getFirstArg(call);
		
		// The name of the referenced named set is the key passed to the context to look up the
		// iteration ordinal.
		String namedSet = ((INamedSetReference)exp).getNamedSet().getName();
		Integer result = ((IEvaluationContext)evaluator.getContext()).getCurrentOrdinalIteration(namedSet);
		if (null == result) {
			throw new MdxException(namedSet);
		}
		
		return result;
		
	}

	
	/**
	 * No dependency is reported, not even the argument's, unlike Current, which visits its
	 * argument.
	 */
	@Override
	public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
		// CurrentOrdinal Function has no dependency
		return visitor.getEmptyDependency();
	}

	
}
