package com.syvirel.pivot.mdx.statement;

import java.util.List;

/**
 * A resolved function call: a function definition applied to arguments.
 */
public interface IFunctionCall extends IExpression {

	/**
	 * @return the definition of the called function
	 */
	IFunctionDefinition getFunctionDefinition();

	/**
	 * @return the arguments
	 */
	List<IExpression> getArgs();

	/**
	 * Sets an attribute of this call.
	 * @param parameter name of the attribute
	 * @param value value of the attribute
	 */
	void setCallAttribute(String parameter, Object value);

	/**
	 * Gets an attribute of this call.
	 * @param name name of the attribute
	 * @param clazz class of the value
	 * @param <T> type of the value
	 * @return the value, or <code>null</code> if not set
	 */
	<T> T getCallAttribute(String name, Class<T> clazz);

}
