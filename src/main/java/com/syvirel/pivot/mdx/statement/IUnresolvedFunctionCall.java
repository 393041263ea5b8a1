package com.syvirel.pivot.mdx.statement;

import java.util.List;

/**
 * A function call as parsed: only its name, syntax and arguments are known.
 */
public interface IUnresolvedFunctionCall extends IExpression {

	/**
	 * @return the function name
	 */
	String getName();

	/**
	 * @return the arguments (for methods and properties, the object comes first)
	 */
	List<IExpression> getArguments();

	/**
	 * @return how the call is written
	 */
	Syntax getSyntax();

}
