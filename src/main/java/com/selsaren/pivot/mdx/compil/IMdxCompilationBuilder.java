package com.selsaren.pivot.mdx.compil;

/**
 * Builder fed by the compilation pattern parser, one element of the pattern at a time.
 *
 * @param <T> type of the built object
 */
public interface IMdxCompilationBuilder<T> {

	/**
	 * Starts a function call: the next elements are its arguments.
	 *
	 * @param functionName name of the function
	 * @return this builder
	 */
	IMdxCompilationBuilder<T> startFunction(String functionName);

	/**
	 * Ends the current function call.
	 *
	 * @return this builder
	 */
	IMdxCompilationBuilder<T> endFunction();

	/**
	 * Adds an argument matching any measure.
	 *
	 * @param argId name the matched measure is bound to
	 * @return this builder
	 */
	IMdxCompilationBuilder<T> anyMeasure(String argId);

	/**
	 * Adds an argument matching any member.
	 *
	 * @param argId name the matched member is bound to
	 * @return this builder
	 */
	IMdxCompilationBuilder<T> anyMember(String argId);

	/**
	 * Adds an argument matching any hierarchy.
	 *
	 * @param argId name the matched hierarchy is bound to
	 * @return this builder
	 */
	IMdxCompilationBuilder<T> anyHierarchy(String argId);

	/**
	 * Adds an argument matching any level.
	 *
	 * @param argId name the matched level is bound to
	 * @return this builder
	 */
	IMdxCompilationBuilder<T> anyLevel(String argId);

	/**
	 * Adds an argument matching any literal.
	 *
	 * @param argId name the matched literal is bound to
	 * @return this builder
	 */
	IMdxCompilationBuilder<T> anyLiteral(String argId);

	/**
	 * Adds an argument matching any expression.
	 *
	 * @param argId name the matched expression is bound to
	 * @return this builder
	 */
	IMdxCompilationBuilder<T> anyExpression(String argId);

	/**
	 * Adds an argument that must be absent (null).
	 *
	 * @return this builder
	 */
	IMdxCompilationBuilder<T> expectNull();

	/**
	 * @return the object built from the elements given so far
	 */
	T build();

}
