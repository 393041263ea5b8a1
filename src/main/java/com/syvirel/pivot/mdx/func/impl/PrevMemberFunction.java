/*
 * Expresses PrevMember as a rewrite: the single member argument is turned into a call of Lead with
 * a literal offset of -1.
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
 * The <b>PrevMember</b> function returns the previous member of a given member, rewritten as Lead(member, -1).
 */
public class PrevMemberFunction extends RewriteToLeadFunction {

	/** Serial Version UID */
	private static final long serialVersionUID = 1404436092468660361L;

	/**
	 * Constructor
	 */
	public PrevMemberFunction() {
		// Property syntax, so PrevMember is written after its member; it takes one MEMBER and
		// yields a MEMBER.
		super("PrevMember", Syntax.Property, Type.MEMBER, Type.MEMBER);
	}
	
	@Override
	protected IExpression  rewriteToLead(List<IExpression> fromArguments) throws MdxException {
		// Only the first argument is kept, and the literal -1 is passed as Lead's second argument.
		return new UnresolvedFunctionCall("Lead", Arrays.<IExpression>asList(fromArguments.get(0), Literal.createNumeric(-1)), Syntax.Method);
	}
	
}
