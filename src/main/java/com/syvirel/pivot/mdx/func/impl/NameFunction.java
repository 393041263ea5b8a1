/*
 * The Name property for dimensions, hierarchies, levels and members: the four accepted input types
 * are given to the base class. Evaluation ignores inputType and returns the element's getName().
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.meta.IMdxOlapElement;
import com.syvirel.pivot.mdx.statement.Type;

/**
 * {@code Name} function : member.Name
 * 
 */
public class NameFunction extends AOlapElementStringPropertyFunction {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = -6326357664660914192L;

	/**
	 * Constructor
	 */
	public NameFunction() {
		super("Name", Type.DIMENSION, Type.HIERARCHY, Type.LEVEL, Type.MEMBER);
	}

	@Override
	protected String evaluateElement(Type inputType, IMdxOlapElement olapElement) throws MdxException {
		return olapElement.getName();
	}

}
