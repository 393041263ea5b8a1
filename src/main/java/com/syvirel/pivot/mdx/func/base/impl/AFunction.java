/*
 * Keeps a named function with its registered definitions and aliases, keyed by its name.
 * Subclasses register definitions in their constructors, and each definition must carry the
 * function's own name. getDefinition turns the argument expressions into types, asks each
 * definition with the requested syntax to match them, and returns the lowest-cost match wrapped
 * with its match result, or null when none applies.
 */
package com.syvirel.pivot.mdx.func.base.impl;

import com.syvirel.fwk.types.impl.PluginValue;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunction;
import com.syvirel.pivot.mdx.statement.IFunctionDefinition;
import com.syvirel.pivot.mdx.statement.IFunctionDefinitionMatch;
import com.syvirel.pivot.mdx.statement.IMatchResult;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class AFunction extends PluginValue implements IFunction {

	private static final long serialVersionUID = 814439494507223825L;

	/**
	 * Insertion order is kept, which decides the winner among equal-cost matches; a definition
	 * equal to one already present is dropped.
	 */
	protected final Set<IFunctionDefinition> definitions = new LinkedHashSet<IFunctionDefinition>();
	/**
	 * getAliases returns this set itself, so callers see later additions.
	 */
	protected final Set<String> aliases = new HashSet<String>();

	public AFunction(String name) {
		super(name);
	}

	public void addAlias(String alias) {
		aliases.add(alias);
	}

	@Override
	public Collection<String> getAliases() {
		return aliases;
	}

	public String description() {
		return name;
	}

	@Override
	public Object key() {
		return name;
	}

	@Override
	public Collection<IFunctionDefinition> getDefinitions() {
		return definitions;
	}

	/**
	 * Register a definition. Must be called by sub-classes in their constructor. <b>It is not safe to call this method at anytime</b>
	 * 
	 * @param definition
	 *            Definition to add to the definition list.
	 */
	protected void registerDefinition(IFunctionDefinition definition) {
		// A definition named differently from the function throws IllegalArgumentException.
		if (name.equals(definition.getName())) {
			definitions.add(definition);
		} else {
			throw new IllegalArgumentException(String.format("Function definition defines another name for function %s. Got %s", name, definition));
		}
	}

	@Override
	public IFunctionDefinitionMatch getDefinition(Syntax syntax, List<IExpression> arguments) {

		Type[] argTypes = new Type[arguments.size()];
		int i = 0;
		for (IExpression e : arguments) {
			argTypes[i++] = e.getType();
		}

		IFunctionDefinition bestMatch = null;
		IMatchResult mResult = null;
		List<IFunctionDefinition> concurrentBestMatches = null;

		for (IFunctionDefinition def : definitions) {

			// Definitions of another syntax are never considered, even if their types would match.
			if (def.getSyntax() == syntax) {
				IMatchResult mr = def.match(argTypes);

				// A negative cost means the definition cannot accept these argument types.
				if (mr.getConversionCost() < 0) {
					continue;
				}
				if (mResult == null) {
					mResult = mr;
					bestMatch = def;
				} else if (mResult.getConversionCost() == mr.getConversionCost()) {
					if (concurrentBestMatches == null) {
						concurrentBestMatches = new ArrayList<IFunctionDefinition>();
					}
					concurrentBestMatches.add(def);
				} else if (mResult.getConversionCost() < mr.getConversionCost()) {
					continue;
				} else {
					// A strictly lower cost replaces the best match and drops earlier ties, e.g.
					// costs 2, 2, 1 end with the third definition and no ties.
					mResult = mr;
					bestMatch = def;
					if (null != concurrentBestMatches) {
						concurrentBestMatches.clear();
					}
				}
			}
		}

		if (null != concurrentBestMatches && !concurrentBestMatches.isEmpty()) {
			StringBuilder sb = new StringBuilder("Ambiguity detected. The following definitions match the input argument types " + Arrays.toString(argTypes) + ":\n");
			sb.append(bestMatch).append('\n');
			for (IFunctionDefinition fdef : concurrentBestMatches) {
				sb.append(fdef);
				sb.append('\n');
			}
			sb.append("The following choice was selected: " + bestMatch);
		}
		// With no matching definition the result is null; on ties the earliest registered
		// definition is returned.
		return null != bestMatch ? new FunctionDefinitionMatch(bestMatch, mResult) : null;
	}
}
