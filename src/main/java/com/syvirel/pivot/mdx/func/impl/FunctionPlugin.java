package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.fwk.QuartetPlugin;
import com.syvirel.pivot.mdx.impl.CaseInsentivePlugin;
import com.syvirel.pivot.mdx.statement.IFunction;

/**
 * {@link IFunction} plugin: a function is found by its name and by each of its aliases, in any
 * case.
 */
@QuartetPlugin(intf = IFunction.class, description = "Plugin for MDX functions")
public class FunctionPlugin extends CaseInsentivePlugin<IFunction> {

	/** serialVersionUID */
	private static final long serialVersionUID = -3056290941436127515L;

	/**
	 * Adds the function and maps each of its folded aliases to it, unless that folded name is taken.
	 */
	@Override
	public IFunction add(IFunction f) {
		// The name is added first, and putIfAbsent below never replaces an existing entry.
		final IFunction previous = super.add(f);
		for (String alias : f.getAliases())
			caseInsensitive.putIfAbsent(caseInsensitiveSymbolName(alias), f);
		// This is the result for the name alone; an alias whose folded name was already taken is
		// dropped silently.
		return previous;
	}
}
