package com.syvirel.pivot.mdx.statement;

/**
 * A string constant, which remembers how it was quoted.
 */
public interface IStringLiteral extends ILiteral<String> {

	/**
	 * Quotes around a string literal.
	 */
	enum Quotes {
		/** Single quotes: <code>'abc'</code> */
		SIMPLE,
		/** Double quotes: <code>"abc"</code> */
		DOUBLE,
		/** Not written in MDX (built by the engine) */
		NONE
	}

	/**
	 * @return the quotes of the literal
	 */
	Quotes quoteType();

}
