package com.syvirel.pivot.mdx;

import com.syvirel.pivot.mdx.statement.ICaseExpression;
import com.syvirel.pivot.mdx.statement.ICompoundIdentifier;
import com.syvirel.pivot.mdx.statement.IDimensionExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.IFunctionKeyword;
import com.syvirel.pivot.mdx.statement.IHierarchyExpression;
import com.syvirel.pivot.mdx.statement.IIdentifier;
import com.syvirel.pivot.mdx.statement.ILevelExpression;
import com.syvirel.pivot.mdx.statement.ILiteral;
import com.syvirel.pivot.mdx.statement.IMemberExpression;
import com.syvirel.pivot.mdx.statement.IUnresolvedFunctionCall;

/**
 * Visitor of MDX expressions. Each expression calls, in its <code>accept</code> method,
 * the visit method of its own kind.
 *
 * @param <R> type of the result of a visit
 */
public interface IExpressionVisitor<R> {

	/**
	 * @param compoundIdentifier an identifier made of several parts, not yet resolved
	 * @return the visit result
	 * @throws MdxException if the visit fails
	 */
	R visit(ICompoundIdentifier compoundIdentifier) throws MdxException;

	/**
	 * @param identifier a single identifier, not yet resolved
	 * @return the visit result
	 * @throws MdxException if the visit fails
	 */
	R visit(IIdentifier identifier) throws MdxException;

	/**
	 * @param functionCall a function call whose definition is not yet resolved
	 * @return the visit result
	 * @throws MdxException if the visit fails
	 */
	R visit(IUnresolvedFunctionCall functionCall) throws MdxException;

	/**
	 * @param functionCall a resolved function call
	 * @return the visit result
	 * @throws MdxException if the visit fails
	 */
	R visit(IFunctionCall functionCall) throws MdxException;

	/**
	 * @param literal a constant
	 * @return the visit result
	 * @throws MdxException if the visit fails
	 */
	<T> R visit(ILiteral<T> literal) throws MdxException;

	/**
	 * @param caseExp a CASE expression
	 * @return the visit result
	 * @throws MdxException if the visit fails
	 */
	R visit(ICaseExpression caseExp) throws MdxException;

	/**
	 * @param member a resolved member
	 * @return the visit result
	 * @throws MdxException if the visit fails
	 */
	R visit(IMemberExpression member) throws MdxException;

	/**
	 * @param level a resolved level
	 * @return the visit result
	 * @throws MdxException if the visit fails
	 */
	R visit(ILevelExpression level) throws MdxException;

	/**
	 * @param hierarchy a resolved hierarchy
	 * @return the visit result
	 * @throws MdxException if the visit fails
	 */
	R visit(IHierarchyExpression hierarchy) throws MdxException;

	/**
	 * @param dimension a resolved dimension
	 * @return the visit result
	 * @throws MdxException if the visit fails
	 */
	R visit(IDimensionExpression dimension) throws MdxException;

	/**
	 * @param keyword a keyword given as a function argument
	 * @return the visit result
	 * @throws MdxException if the visit fails
	 */
	R visit(IFunctionKeyword keyword) throws MdxException;

	/**
	 * @param namedSet a reference to a named set
	 * @return the visit result
	 * @throws MdxException if the visit fails
	 */
	R visit(INamedSetReference namedSet) throws MdxException;

	/**
	 * @param aliasedSet an aliased set
	 * @return the visit result
	 * @throws MdxException if the visit fails
	 */
	R visit(IAliasedSet aliasedSet) throws MdxException;

}
