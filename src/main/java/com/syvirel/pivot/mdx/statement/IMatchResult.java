package com.syvirel.pivot.mdx.statement;

/**
 * Result of matching argument types against a function definition.
 */
public interface IMatchResult {

	/**
	 * @return the cost of the conversions needed, negative when the types do not match
	 */
	int getConversionCost();

	/**
	 * @return the types the arguments are converted to
	 */
	Type[] getTypes();

}
