package com.syvirel.biz.pivot.definitions;

import com.syvirel.fwk.IProperty;

/**
 * A field of the facts of a cube: how to read its value out of a fact, its type and its default
 * value.
 */
public interface IField {

	/**
	 * @return the property that reads the value of the field out of a fact
	 */
	IProperty getProperty();

	/**
	 * @return the type of the values of the field
	 */
	int getType();

	/**
	 * @return the value of the field when a fact has none
	 */
	Object getDefaultValue();

}
