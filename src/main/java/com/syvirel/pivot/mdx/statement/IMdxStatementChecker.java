package com.syvirel.pivot.mdx.statement;

import com.syvirel.fwk.types.IPluginValue;
import com.syvirel.pivot.mdx.MdxException;

/**
 * Checks an MDX statement text before it is executed.
 */
public interface IMdxStatementChecker extends IPluginValue {

	/**
	 * @param mdx the statement text
	 * @throws MdxException if the statement is refused
	 */
	void check(String mdx) throws MdxException;

}
