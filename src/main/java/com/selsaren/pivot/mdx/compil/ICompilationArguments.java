package com.selsaren.pivot.mdx.compil;

import java.util.Map;

/**
 * Result of matching an expression against a compilation pattern: whether it matches, and
 * the sub-expressions (arguments) bound to the names used in the pattern.
 *
 * @param <ARG> type of the bound arguments
 */
public interface ICompilationArguments<ARG> {

	/**
	 * @return whether the expression matches the pattern
	 */
	boolean matches();

	/**
	 * @param argName name of an argument in the pattern
	 * @return the bound value, <code>null</code> if none or if there is no match
	 */
	ARG getArg(String argName);

	/**
	 * @return all the bound arguments by name, <code>null</code> if there is no match
	 */
	Map<String, ARG> getAllArgs();

	/**
	 * Binds an argument. A name already bound only accepts an equal value.
	 *
	 * @param argName name of the argument
	 * @param arg value of the argument
	 * @return <code>false</code> if the name is already bound to another value
	 */
	boolean putArg(String argName, ARG arg);

	/**
	 * Adds the bindings of other arguments to these ones.
	 *
	 * @param toMerge the arguments to add
	 * @return the merged arguments, or non matching arguments on a conflict
	 */
	ICompilationArguments<ARG> merge(ICompilationArguments<ARG> toMerge);

}
