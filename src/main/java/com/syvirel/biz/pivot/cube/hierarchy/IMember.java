package com.syvirel.biz.pivot.cube.hierarchy;

/**
 * A member of a hierarchy of a cube.
 */
public interface IMember {

	/**
	 * @return the name of the member
	 */
	String getName();

}
