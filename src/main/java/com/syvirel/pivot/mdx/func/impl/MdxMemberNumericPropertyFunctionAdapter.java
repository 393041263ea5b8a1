/*
 * Exposes a member property as an MDX function with a numeric result, turning the value that
 * evaluateMember reads from a fixed member into a numeric literal; the property name, function
 * name and aliases go to the parent.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.statement.ILiteral;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.statement.impl.Literal;

public class MdxMemberNumericPropertyFunctionAdapter extends AMdxMemberPropertyFunctionAdapter<Number> {
	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	public MdxMemberNumericPropertyFunctionAdapter(String propertyName, String functionName, String... aliases) {
		super(Type.NUMERIC, propertyName, functionName, aliases);
	}

	@Override
	protected ILiteral<Number> createLiteral(IMdxFixedMember member) throws MdxException {
		return Literal.createNumeric(evaluateMember(member));
	}

}
