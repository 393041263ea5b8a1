package com.syvirel.pivot.mdx.statement;

import com.syvirel.fwk.types.IPluginValue;

/**
 * A keyword given as a function argument (ASC, SELF_AND_AFTER, EXCLUDEEMPTY, ...).
 */
public interface IFunctionKeyword extends IExpression, IPluginValue {

	/**
	 * @return the keyword text
	 */
	String getKeyword();

}
