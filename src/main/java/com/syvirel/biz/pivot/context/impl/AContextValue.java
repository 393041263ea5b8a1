package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IContextValue;

/**
 * Base of the context values: cloneable and serializable.
 */
public abstract class AContextValue implements IContextValue {

	private static final long serialVersionUID = 8250312233452618817L;

	@Override
	public AContextValue clone() {
		try {
			// super.clone copies fields shallowly, so mutable fields stay shared with the
			// original; subclasses must copy them themselves.
			return (AContextValue) super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen: the class is cloneable
			throw new IllegalStateException(e);
		}
	}

}
