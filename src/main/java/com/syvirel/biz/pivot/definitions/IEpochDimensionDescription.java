package com.syvirel.biz.pivot.definitions;

/**
 * The description of the epoch dimension of a cube: the dimension whose members are the branches
 * and the epochs the cube keeps.
 */
public interface IEpochDimensionDescription extends IDescription {

	/**
	 * @return <code>true</code> if the cube has the epoch dimension
	 */
	boolean isEnabled();

	/**
	 * @return <code>true</code> if the dimension is shown to the users
	 */
	boolean isVisible();

	/**
	 * @return the measure groups of the dimension, separated by commas, may be <code>null</code>
	 */
	String getMeasureGroups();

	/**
	 * @return the display folder of the dimension, may be <code>null</code>
	 */
	String getFolder();

	/**
	 * @return the plugin key of the comparator of the epochs, <code>null</code> for the default
	 *         order
	 */
	String getLevelComparator();

}
