package com.syvirel.pivot.mdx;

/**
 * Flags describing how the expressions of a query are currently executed. They are
 * held by the context state, saved and restored around each function call.
 */
public enum ExecutionFlag implements IFlag {

	/** The expression is evaluated as (part of) an axis of the query. */
	AXIS,

	/** Duplicate tuples must be removed from the produced sets. */
	DISTINCT,

	/** Only the tuples that hold non empty cells are kept. */
	NON_EMPTY,

	/** The order of the tuples in the produced sets matters. */
	ORDERED,

	/** The expression is evaluated for its value (a cell), not for a set. */
	VALUE_EXECUTION,

	/** The expression is evaluated inside a sub-select. */
	SUB_SELECT,

	/** The computation happens in an intermediate pass of the cell plan, not the final one. */
	INTERMEDIATE_PASS_COMPUTATION,

	/** Crossjoins may be computed lazily, without checking the existence of each tuple. */
	LIGHT_CROSSJOIN,

	/** The query is a continuous (real-time) query. */
	REAL_TIME

}
