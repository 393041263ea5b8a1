package com.syvirel.biz.pivot.definitions;

/**
 * The description of a measure.
 */
public interface IMeasureMemberDescription extends IDescription {

	/**
	 * @return the name of the measure
	 */
	String getName();

}
