package com.syvirel.biz.pivot.impl;

import com.syvirel.fwk.IProperty;

/**
 * A property that reads the same value out of every object.
 */
public class ConstantValueProperty implements IProperty {

	/** The name of the property */
	protected final String name;

	/** The value of the property */
	protected final Object value;

	/**
	 * @param name the name of the property
	 * @param value the value the property reads out of every object
	 */
	public ConstantValueProperty(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public Object getValue(Object object) {
		// The object is ignored; the value may be null.
		return value;
	}

	@Override
	public ConstantValueProperty clone() {
		// The copy shares the same value object rather than a copy of it.
		return new ConstantValueProperty(name, value);
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}

}
