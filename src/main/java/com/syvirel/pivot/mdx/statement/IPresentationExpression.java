package com.syvirel.pivot.mdx.statement;

/**
 * An expression that presents a cell value (formatting).
 */
public interface IPresentationExpression extends IExpression {

	/**
	 * @param value the raw value
	 * @return the presented value
	 */
	Object forValue(Object value);

}
