package com.syvirel.biz.pivot;

/**
 * An object that can be intersected with another of its kind.
 *
 * @param <T> the type of the objects to intersect
 */
public interface IIntersectable<T> {

	/**
	 * @param other the object to intersect with this one
	 * @return the intersection of this object and <code>other</code>
	 */
	T intersect(T other);

}
