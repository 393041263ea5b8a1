package com.syvirel.pivot.mdx.statement;

import com.syvirel.fwk.types.IPluginValue;

import java.util.Collection;
import java.util.List;

/**
 * An MDX function: a name and its definitions (one per signature).
 */
public interface IFunction extends IPluginValue {

	/**
	 * @return the other names of the function
	 */
	Collection<String> getAliases();

	/**
	 * @return all the definitions of the function
	 */
	Collection<IFunctionDefinition> getDefinitions();

	/**
	 * Selects the definition that best matches a call.
	 * @param syntax syntax of the call
	 * @param arguments arguments of the call
	 * @return the best match, or <code>null</code> if none matches
	 */
	IFunctionDefinitionMatch getDefinition(Syntax syntax, List<IExpression> arguments);

}
