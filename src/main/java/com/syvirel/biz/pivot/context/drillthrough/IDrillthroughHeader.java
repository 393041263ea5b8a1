package com.syvirel.biz.pivot.context.drillthrough;

/**
 * A header (column description) of a drillthrough result.
 */
public interface IDrillthroughHeader {

	/**
	 * @return the name of the column
	 */
	String getName();

	/**
	 * @return the caption of the column
	 */
	String getCaption();

	/**
	 * @return whether the column is displayed
	 */
	boolean isVisible();

	/**
	 * @return the type of the values of the column
	 */
	String getType();

}
