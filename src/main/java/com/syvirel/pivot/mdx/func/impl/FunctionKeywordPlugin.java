package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.fwk.QuartetPlugin;
import com.syvirel.pivot.mdx.impl.CaseInsentivePlugin;
import com.syvirel.pivot.mdx.statement.IFunctionKeyword;

/**
 * {@link IFunctionKeyword} plugin: a keyword is found by its name in any case.
 */
@QuartetPlugin(intf = IFunctionKeyword.class, description = "Plugin for MDX function keywords")
public class FunctionKeywordPlugin extends CaseInsentivePlugin<IFunctionKeyword> {

	/** serialVersionUID */
	private static final long serialVersionUID = 2514563312470954317L;

}
