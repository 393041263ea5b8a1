package com.syvirel.pivot.mdx.statement;

/**
 * A function definition selected for a call, with its match result.
 */
public interface IFunctionDefinitionMatch {

	/**
	 * @return the selected definition
	 */
	IFunctionDefinition getFunctionDefinition();

	/**
	 * @return how the definition matched
	 */
	IMatchResult getMatchResult();

}
