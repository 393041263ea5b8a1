/*
 * Specialises OLAP element property functions to string results. A null member argument evaluates
 * to null, while a null dimension, hierarchy or level argument raises an error. Range members plan
 * to null, and constant folding reuses `evaluateElement` so a folded literal matches the evaluated
 * value.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.IMdxOlapElement;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.ILiteral;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.statement.impl.Literal;

/**
 * Base class of Olap Element string Property implementation
 * 
 *
 */
public abstract class AOlapElementStringPropertyFunction extends AOlapElementPropertyFunction<String> {

	private static final long serialVersionUID = 8882398493280734141L;
	
	public AOlapElementStringPropertyFunction(final String functionName, final Type ...argTypes) {
		super(functionName, Type.STRING, argTypes);
	}

	@Override
	protected String nullElementValue(Type type, IFunctionCall call) throws MdxException {
		// Only members may be null. For other types, the error reports argument index 0 and the
		// offending call.
		if (type == Type.MEMBER) return null;
		throw new MdxException(
				"activepivot-mdx",
				"ERR_NULL_ARG_I",
				new Object[]{Integer.valueOf(0), call}
		);
	}
	
	@Override
	protected String planElement(Type type, IMdxOlapElement olapElement) throws MdxException {
		// A range member has no single property value, so planning records null for it instead of
		// evaluating.
		if((type == Type.MEMBER) && ((IMdxMember)olapElement).isRange()){
			return null;
		} else {
			return super.planElement(type, olapElement);
		}
	}

	@Override
	protected ILiteral<String> createLiteral(Type type, IMdxOlapElement olapElement) throws MdxException {
		// `createLiteral` never returns null here, so `resolve` folds every OLAP element
		// expression it receives into a string literal.
		return Literal.createString(evaluateElement(type, olapElement));
	}

}
