package com.syvirel.biz.pivot.definitions;

/**
 * The description of a calculated member: its unique name, its MDX expression and its cell
 * properties.
 */
public interface ICalculatedMemberDescription extends IDescription {

	/**
	 * @return the unique name of the member, e.g. <code>[Measures].[Margin]</code>
	 */
	String getUniqueName();

	/**
	 * @return the MDX expression of the member
	 */
	String getExpression();

	/**
	 * @return the MDX expression of the format string of the cells, may be <code>null</code>
	 */
	String getFormatStringExpression();

	/**
	 * @return the MDX expression of the back color of the cells, may be <code>null</code>
	 */
	String getBackColorExpression();

	/**
	 * @return the MDX expression of the fore color of the cells, may be <code>null</code>
	 */
	String getForeColorExpression();

	/**
	 * @return the solve order of the member
	 */
	int getSolveOrder();

	/**
	 * Checks the description.
	 *
	 * @throws IllegalArgumentException if the name or the expression is missing
	 */
	void validate();

}
