package com.syvirel.biz.pivot.context.drillthrough;

/**
 * A row of a drillthrough result.
 */
public interface IDrillthroughRow {

	/**
	 * @return the values of the row, in the order of the headers
	 */
	Object[] getContent();

}
