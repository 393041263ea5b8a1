package com.syvirel.pivot.mdx;

/**
 * Flags set by the execution of an expression to describe the result it produced.
 */
public enum ResultFlag implements IFlag {

	/** The planned result is exactly the result of the evaluation (no further expansion needed). */
	EXACT_MATCH

}
