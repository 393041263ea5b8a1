/*
 * Exposes a member property as an MDX function whose result has the general VALUE type, wrapping
 * whatever evaluateMember returns for a fixed member in a scalar literal.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.statement.ILiteral;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.statement.impl.Literal;

public class MdxMemberObjectPropertyFunctionAdapter extends AMdxMemberPropertyFunctionAdapter<Object> {
	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	public MdxMemberObjectPropertyFunctionAdapter(String propertyName, String functionName, String... aliases) {
		super(Type.VALUE, propertyName, functionName, aliases);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected ILiteral<Object> createLiteral(IMdxFixedMember member) throws MdxException {
		// The unchecked cast narrows the scalar literal to ILiteral<Object>.
		return (ILiteral<Object>) Literal.createScalar(Type.VALUE, evaluateMember(member));
	}
}
