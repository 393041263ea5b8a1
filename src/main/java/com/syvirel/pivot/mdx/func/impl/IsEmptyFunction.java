/*
 * Implements MDX IsEmpty as a predicate that is true only when the tested value is null; the rest
 * of the work is in APredicateFunction.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.func.vb.impl.APredicateFunction;

/**
 * MDX <code>IsEmpty()</code> function.
 */
public class IsEmptyFunction extends APredicateFunction {

	private static final long serialVersionUID = -8839507553492844512L;

	public IsEmptyFunction() {
		this("IsEmpty");
	}
	
	protected IsEmptyFunction(String name) {
		super(name);
	}
	
	@Override
	protected boolean match(Object o) {
		return null == o;
	}

}
