package com.syvirel.pivot.mdx;

/**
 * Gives the default value of cell properties (format, colors, fonts, ...) for the measures
 * that do not define them.
 */
public interface IDefaultCellPropertiesHandler {

	/**
	 * @param propName name of a cell property
	 * @return the handler of this property, <code>null</code> if the property is not handled
	 */
	IUserPresentationExpression get(String propName);

	/**
	 * Computes the value of a cell property from the value of the cell.
	 */
	interface IUserPresentationExpression {

		/**
		 * @param value value of the cell
		 * @return value of the property
		 */
		Object forValue(Object value);

	}

}
