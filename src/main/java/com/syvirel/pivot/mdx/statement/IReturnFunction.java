package com.syvirel.pivot.mdx.statement;

/**
 * A function of the RETURN clause (Name, Caption, MemberValue, ...) applied to a field.
 */
public interface IReturnFunction extends IReturnColumn {

	/**
	 * @return the function name
	 */
	String getName();

	/**
	 * @return the field the function applies to, or <code>null</code>
	 */
	IReturnElement getArgument();

}
