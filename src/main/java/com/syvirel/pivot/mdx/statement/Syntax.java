package com.syvirel.pivot.mdx.statement;

/**
 * The ways a function can be written in MDX.
 */
public enum Syntax {

	/** <code>f(a, b)</code> */
	Function,
	/** <code>a.f(b)</code>: the first argument is the object */
	Method,
	/** <code>a.f</code>: the only argument is the object */
	Property,
	/** <code>a op b</code> */
	Infix,
	/** <code>op a</code> */
	Prefix,
	/** <code>{a, b}</code> */
	Braces,
	/** <code>(a, b)</code> */
	Parentheses

}
