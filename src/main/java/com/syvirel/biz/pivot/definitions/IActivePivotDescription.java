package com.syvirel.biz.pivot.definitions;

/**
 * The description of a cube.
 */
public interface IActivePivotDescription extends IDescription {

	/**
	 * @return the description of the epoch dimension of the cube
	 */
	IEpochDimensionDescription getEpochDimensionDescription();

}
