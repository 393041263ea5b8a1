package com.syvirel.pivot.mdx;

import com.syvirel.pivot.mdx.statement.IFunctionCall;

import java.util.List;
import java.util.Set;

/**
 * Visitor computing the dependency of an expression. Function definitions combine the
 * dependencies of their arguments with the methods of this visitor.
 *
 * @param <R> type of the computed dependency
 */
public interface IExpressionDependencyVisitor<R extends IExpressionDependency> extends IExpressionVisitor<R> {

	/**
	 * @return the dependency of an expression that depends on nothing
	 */
	R getEmptyDependency();

	/**
	 * @param call a function call
	 * @param index index of an argument
	 * @return the dependency of this argument
	 * @throws MdxException if the visit fails
	 */
	R visitNthArg(IFunctionCall call, int index) throws MdxException;

	/**
	 * @return the dependency of the union of two sets
	 */
	R union(R dep1, R dep2);

	/**
	 * @return the dependency of the union of several sets
	 */
	R union(List<R> deps);

	/**
	 * @return the dependency of the crossjoin of two sets
	 */
	R crossJoin(R dep1, R dep2);

	/**
	 * @return the dependency of the crossjoin of several sets
	 */
	R crossJoin(List<R> deps);

	/**
	 * @param set1 dependency of the iterated set
	 * @param set2 dependency of the set generated for each tuple
	 * @return the dependency of the generated set
	 */
	R generateSet(R set1, R set2);

	/**
	 * @param dep dependency of an expression
	 * @param side dependency of an expression evaluated aside (its value is used)
	 * @return the dependency of the expression
	 */
	R sideEval(R dep, R side);

	/**
	 * @param dep dependency of an expression
	 * @param other dependency of an expression evaluated as a value in the context of the first one
	 * @return the joined dependency
	 */
	R joinedEvalAsValue(R dep, R other);

	/**
	 * @param dep dependency of an expression
	 * @return the dependency of the expression when it also reads the current context
	 */
	R contextLookup(R dep);

	/**
	 * @param dep dependency of an expression
	 * @return the dependency of the expression evaluated as a value
	 */
	R evalAsValue(R dep);

	/**
	 * @param dep dependency of an expression
	 * @return the dependency of the expression once its produced hierarchies are expanded
	 */
	R expandProducedHierarchies(R dep);

	/**
	 * @param dep dependency of an expression
	 * @return same as {@link #expandProducedHierarchies(IExpressionDependency)}, for expressions
	 *         whose expansion may not be exact
	 */
	R unsafeExpandProducedHierarchies(R dep);

	/**
	 * @param dep dependency of an expression
	 * @return the dependency of an expression that cannot be evaluated as a value
	 */
	R cannotBeEvaluatedAsValue(R dep);

	/**
	 * @param dep dependency of an expression
	 * @return the dependency of the expression turned into a value (it produces no hierarchy)
	 */
	R toValue(R dep);

	/**
	 * @param dep dependency of an expression
	 * @return the dependency, with all the hierarchies as produced hierarchies
	 */
	R unknownProducedHierarchies(R dep);

	/**
	 * @param dep dependency of an expression
	 * @param additionalDependencies keys of other dependencies of the expression
	 * @return the dependency with the additional dependencies
	 */
	R withAdditionalDependencies(R dep, Set<String> additionalDependencies);

}
