package com.syvirel.pivot.mdx.statement;

/**
 * A simple identifier, e.g. <code>Measures</code>, <code>[Measures]</code> or <code>&amp;[2012]</code>.
 */
public interface IIdentifier extends IExpression {

	/**
	 * How an identifier was written.
	 */
	enum Quoting {
		/** Plain name */
		UNQUOTED,
		/** Name in square brackets */
		QUOTED,
		/** Key: name in square brackets after an ampersand */
		KEY
	}

	/**
	 * @return the name, without quotes
	 */
	String getValue();

	/**
	 * @return how the identifier is quoted
	 */
	Quoting getQuoting();

}
