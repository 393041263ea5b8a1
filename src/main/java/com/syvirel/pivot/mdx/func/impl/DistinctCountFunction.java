/*
 * Implements DistinctCount purely as a rewrite. Resolving the call builds Count(Distinct(set),
 * EXCLUDEEMPTY) from unresolved calls and hands it back to the resolver, so counting, duplicate
 * removal and the exclusion of empty tuples are left to those functions.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.ARewriteFixedFunction;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.statement.impl.UnresolvedFunctionCall;

import java.util.Arrays;
import java.util.List;

/**
 * Returns the number of distinct, non empty tuples in a set.
 *
 */
public class DistinctCountFunction extends ARewriteFixedFunction {

	private static final long serialVersionUID = 2588012881740899081L;

	public DistinctCountFunction() {
		super("DistinctCount", FunctionCategory.Set, Syntax.Function, Type.NUMERIC, Type.SET);
	}

	@Override
	public IExpression resolve(final List<IExpression> arguments,
			final IExpressionResolver resolver)
			throws MdxException {
		
		// Transform into a call to Count(Distinct(...), EXCLUDEEMPTY)
		UnresolvedFunctionCall distinctCall =
				new UnresolvedFunctionCall(
						"Distinct",
						arguments,
						Syntax.Function);
		// Distinct receives the original argument list unchanged, and the EXCLUDEEMPTY keyword
		// becomes Count's second argument.
		UnresolvedFunctionCall countCall = new UnresolvedFunctionCall(
				"Count",
				Arrays.<IExpression>asList(
						distinctCall,
						CoreFunctionKeyword.EXCLUDEEMPTY),
				Syntax.Function);
		
		// What is returned is the resolver's result for the Count call, so no DistinctCount call
		// remains after resolution.
		return resolver.resolve(countCall);
	}

}
