package com.syvirel.pivot.mdx.statement;

import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.MdxException;

import java.util.Collection;
import java.util.List;

/**
 * One signature of an MDX function (name, syntax, argument and result types) with its implementation.
 */
public interface IFunctionDefinition {

	/**
	 * @return the function name
	 */
	String getName();

	/**
	 * @return how the function is written
	 */
	Syntax getSyntax();

	/**
	 * @return the type of the result
	 */
	Type getResultType();

	/**
	 * @return the text of the parameter types, for messages
	 */
	String getParametersSignature();

	/**
	 * Matches the types of actual arguments against this definition.
	 * @param types types of the arguments
	 * @return the match result, whose conversion cost is negative when the types do not match
	 */
	IMatchResult match(Type[] types);

	/**
	 * Resolves a call of this definition.
	 * @param arguments the resolved arguments
	 * @param resolver the resolver
	 * @return the resolved expression
	 * @throws MdxException if the call cannot be resolved
	 */
	IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException;

	/**
	 * Plans a call of this definition.
	 * @param call the call
	 * @param planner the planner
	 * @return the planned values
	 * @throws MdxException if planning fails
	 */
	Collection<?> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException;

	/**
	 * Evaluates a call of this definition.
	 * @param call the call
	 * @param evaluator the evaluator
	 * @return the value
	 * @throws MdxException if evaluation fails
	 */
	Object evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException;

	/**
	 * Computes the dependency of a call of this definition.
	 * @param call the call
	 * @param visitor the dependency visitor
	 * @param <R> the dependency type
	 * @return the dependency
	 * @throws MdxException if the computation fails
	 */
	<R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException;

}
