/*
 * Renders a set as text in the form {t1,t2,...}, writing each tuple with Tuples.append in the
 * set's iteration order. Planning only plans the input set, and the result depends on that set
 * alone.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.IIterationProcedure;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.Tuples;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunction;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Collection;
import java.util.Collections;

/**
 * Transforms the input set into a string.
 * 
 */
public class SetToStrFunction extends AFixedFunction {

	private static final long serialVersionUID = -9170429684298806901L;

	public SetToStrFunction() {
		super("SetToStr", FunctionCategory.Value, Syntax.Function, Type.STRING, Type.SET);
	}

	@Override
	public Collection<String> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
		planner.planSet(getFirstArg(call));
		// Planning only needs the input set planned; the single null entry stands for an unknown
		// string result.
		return Collections.singleton(null);
	}

	@Override
	public String evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
		ISet set = evaluator.evaluateSet(getFirstArg(call));

		final StringBuilder buffer = new StringBuilder();
		// Each tuple is written to the buffer right away and not kept, so the set may reuse one
		// tuple cursor across calls.
		set.forEachTuple(new IIterationProcedure<ITuple>() {

			@Override
			public boolean execute(ITuple tuple) {
				// A comma goes before every tuple, and the extra leading one is removed
				// afterwards.
				buffer.append(',');
				Tuples.append(tuple, buffer);
				return true;
			}

			@Override
			public boolean allowCursorRecycling() {
				return true;
			}
		}, true);
		buffer.append('}');

		String result;

		// Drop the leading separator, if any
		if (buffer.length() > 1) {
			result = buffer.substring(1);
		} else {
			result = buffer.toString();
		}

		return '{' + result;
	}

	@Override
	public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
		return visitor.toValue(visitor.visitNthArg(call, 0));
	}

}
