package com.syvirel.biz.pivot.cube.hierarchy;

/**
 * A level of a hierarchy of a cube.
 */
public interface ILevel {

	/**
	 * @return the name of the level
	 */
	String getName();

	/**
	 * @return the description of the level
	 */
	ILevelInfo getLevelInfo();

}
