package com.syvirel.fwk;

/**
 * A property that reads a value out of an object (for instance a member property read out of a
 * member discriminator).
 */
public interface IProperty extends Cloneable {

	/**
	 * Reads the property on an object.
	 *
	 * @param object the object to read the property from
	 * @return the value of the property for that object
	 */
	Object getValue(Object object);

	/**
	 * @return a copy of this property
	 */
	Object clone();
}
