package com.syvirel.pivot.mdx.statement;

/**
 * Types of MDX expressions.
 */
public enum Type {

	/** A set of tuples */
	SET,
	/** A tuple */
	TUPLE,
	/** A member */
	MEMBER,
	/** A level */
	LEVEL,
	/** A hierarchy */
	HIERARCHY,
	/** A dimension */
	DIMENSION,
	/** A numeric scalar */
	NUMERIC,
	/** A string scalar */
	STRING,
	/** A boolean scalar */
	BOOLEAN,
	/** Any scalar value */
	VALUE,
	/** A function keyword (ASC, SELF, ...) */
	KEYWORD,
	/** An empty (omitted) function argument */
	EMPTY_ARG,
	/** Type not known */
	UNDEFINED;

	/**
	 * Tells whether a type is a scalar one.
	 * @param type the type
	 * @return <code>true</code> for {@link #BOOLEAN}, {@link #NUMERIC}, {@link #STRING} and {@link #VALUE}
	 */
	public static boolean isScalar(Type type) {
		// KEYWORD, EMPTY_ARG and UNDEFINED are not scalar, and neither are the set, tuple and cube
		// element types.
		return type == BOOLEAN || type == NUMERIC || type == STRING || type == VALUE;
	}

}
