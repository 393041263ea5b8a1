package com.syvirel.biz.pivot;

/**
 * A location some coordinates of which are left free.
 */
public interface ILocationPattern {

	/**
	 * @param location a location
	 * @return <code>true</code> if the location has the same depths as the pattern and the same
	 *         coordinates wherever the pattern is not free
	 */
	boolean match(ILocation location);

}
