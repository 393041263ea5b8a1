package com.syvirel.biz.pivot.definitions;

/**
 * The description of a named set: its name and its MDX expression.
 */
public interface INamedSetDescription extends IDescription {

	/**
	 * @return the name of the set
	 */
	String getUniqueName();

	/**
	 * @return the MDX expression of the set
	 */
	String getExpression();

	/**
	 * Checks the description.
	 *
	 * @throws IllegalArgumentException if the name or the expression is missing
	 */
	void validate();

}
