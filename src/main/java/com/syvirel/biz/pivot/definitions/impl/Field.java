package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IField;
import com.syvirel.fwk.IProperty;

/**
 * A field of the facts of a cube.
 */
public class Field implements IField {

	/** The property that reads the field out of a fact */
	protected final IProperty property;

	/** The type of the values */
	protected final int type;

	/** The value when a fact has none */
	protected final Object defaultValue;

	/**
	 * @param property the property that reads the field out of a fact
	 * @param type the type of the values
	 * @param defaultValue the value when a fact has none
	 */
	public Field(IProperty property, int type, Object defaultValue) {
		this.property = property;
		this.type = type;
		// May be null. LevelInfo reads it as the discriminator of the unknown member of a level.
		this.defaultValue = defaultValue;
	}

	@Override
	public IProperty getProperty() {
		return property;
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public Object getDefaultValue() {
		return defaultValue;
	}

	@Override
	public String toString() {
		return "Field " + property + " (type " + type + ", default " + defaultValue + ")";
	}

}
