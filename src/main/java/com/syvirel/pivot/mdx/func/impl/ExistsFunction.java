/*
 * Defines Exists as a function taking two sets and returning a set. Resolution replaces each
 * Exists call with a NonEmpty call on the same arguments, so planning and evaluation come from
 * NonEmpty.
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

import java.util.List;

/**
 * Exists member function
 *<p>
 *<code>Exists(set1,set2)</code> rewrites to<code>NonEmpty(set1,set2)</code>
 *
 */
public class ExistsFunction extends ARewriteFixedFunction {

	private static final long serialVersionUID = -7662953753943946196L;

	public ExistsFunction() {
		super("Exists", FunctionCategory.Set, Syntax.Function,Type.SET,Type.SET,Type.SET);
	}

	@Override
	public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {
		// The argument list is passed unchanged, and the resolver resolves the new NonEmpty call
		// as it would a written one.
		return resolver.resolve(new UnresolvedFunctionCall("NonEmpty",arguments,Syntax.Function));
	}
	
}
