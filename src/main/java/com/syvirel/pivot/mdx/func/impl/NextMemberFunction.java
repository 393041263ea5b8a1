/*
 * Implements member.NextMember by rewriting it into Lead(member, 1), so stepping to the following
 * member reuses Lead's resolution and evaluation.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.statement.impl.Literal;
import com.syvirel.pivot.mdx.statement.impl.UnresolvedFunctionCall;

import java.util.Arrays;
import java.util.List;

/**
 * {@code NextMember} function : member.NextMember, implemented by rewriting into
 * "Lead(member, 1)".
 * 
 */
public class NextMemberFunction extends RewriteToLeadFunction {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 5209516953362739966L;

	/**
	 * Constructor
	 */
	public NextMemberFunction() {
		super("NextMember", Syntax.Property, Type.MEMBER, Type.MEMBER);
	}

	@Override
	protected IExpression rewriteToLead(List<IExpression> fromArguments) throws MdxException {
		// Keeps only the member argument and adds the literal offset 1, building the call with
		// method syntax so it reads as member.Lead(1).
		return new UnresolvedFunctionCall("Lead", Arrays.asList(new IExpression[] { fromArguments.get(0), Literal.createNumeric(1) }),
				Syntax.Method);
	}
}
