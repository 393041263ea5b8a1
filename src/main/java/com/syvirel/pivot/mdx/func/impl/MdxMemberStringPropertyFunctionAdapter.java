/*
 * Exposes a member property as an MDX function with a string result, wrapping the value
 * evaluateMember reads from a fixed member in a string literal; the property name, function name
 * and aliases are handed to the parent.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.statement.ILiteral;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.statement.impl.Literal;

public class MdxMemberStringPropertyFunctionAdapter extends AMdxMemberPropertyFunctionAdapter<String> {
	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	public MdxMemberStringPropertyFunctionAdapter(String propertyName, String functionName, String... aliases) {
		super(Type.STRING, propertyName, functionName, aliases);
	}

	@Override
	protected ILiteral<String> createLiteral(IMdxFixedMember member) throws MdxException {
		return Literal.createString(evaluateMember(member));
	}

}
