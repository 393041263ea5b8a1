/*
 * Implements Lag by rewriting each call into a Lead call with its offset negated, so the
 * navigation itself is done by Lead.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.statement.impl.UnresolvedFunctionCall;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of <code>LAG</code> MDX function. <br>
 * It rewrites the function as a Lead one.
 * 
 * @see LeadFunction
 */
public class LagFunction extends RewriteToLeadFunction {

	private static final long serialVersionUID = -1744037745291371035L;

	public LagFunction() {
		super("Lag", Syntax.Method, Type.MEMBER, Type.MEMBER, Type.NUMERIC);
	}

	@Override
	protected IExpression rewriteToLead(List<IExpression> fromArguments) throws MdxException {
		// For example, m.Lag(2) becomes m.Lead(-(2)): the member argument is kept and the offset
		// is wrapped in an unresolved prefix minus call, left to be resolved like any other call.
		return new UnresolvedFunctionCall("Lead", Arrays.asList(fromArguments.get(0), new UnresolvedFunctionCall("-", Collections.singletonList(fromArguments.get(1)), Syntax.Prefix)), Syntax.Method);
	}

}
