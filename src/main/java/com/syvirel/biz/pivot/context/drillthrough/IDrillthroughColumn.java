package com.syvirel.biz.pivot.context.drillthrough;

/**
 * A column of a drillthrough result whose content is computed from the value of an underlying field.
 */
public interface IDrillthroughColumn {

	/**
	 * @param value the value of the underlying field in a row
	 * @return the content of this column in that row
	 */
	Object evaluate(Object value);

}
