package com.syvirel.pivot.mdx;

import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Collection;

/**
 * Plans MDX expressions: computes the possible values of each expression, and the cells
 * their evaluation will need, before the query is evaluated.
 */
@SuppressWarnings("rawtypes")
public interface IExpressionPlanner extends IExpressionExecutor<IPlanContext, Collection<?>> {

	/**
	 * @return the planned values of the current cell
	 * @throws MdxException if planning fails
	 */
	Collection<?> planCurrent() throws MdxException;

	/**
	 * @param namedSetReference a reference to a named set
	 * @return the planned sets
	 * @throws MdxException if planning fails
	 */
	Collection<ISet> planNamedSet(INamedSetReference namedSetReference) throws MdxException;

	/**
	 * @param call a call of VisualTotals
	 * @return the planned sets
	 * @throws MdxException if planning fails
	 */
	Collection<ISet> planVisualTotalsSet(IFunctionCall call) throws MdxException;

	/**
	 * @param call a call of IIf that returns a set
	 * @return the planned sets
	 * @throws MdxException if planning fails
	 */
	Collection<ISet> planSetIIf(IFunctionCall call) throws MdxException;

	/**
	 * @param expression an expression
	 * @return its planned boolean values
	 * @throws MdxException if planning fails
	 */
	Collection<Boolean> planBoolean(IExpression expression) throws MdxException;

	/**
	 * @param expression an expression
	 * @return its planned hierarchies
	 * @throws MdxException if planning fails
	 */
	Collection<IMdxHierarchy> planHierarchy(IExpression expression) throws MdxException;

	/**
	 * @param expression an expression
	 * @return its planned levels
	 * @throws MdxException if planning fails
	 */
	Collection<IMdxLevel> planLevel(IExpression expression) throws MdxException;

	/**
	 * @param expression an expression
	 * @return its planned members
	 * @throws MdxException if planning fails
	 */
	Collection<IMdxMember> planMember(IExpression expression) throws MdxException;

	/**
	 * @param expression an expression
	 * @return its planned numbers
	 * @throws MdxException if planning fails
	 */
	Collection<Number> planNumeric(IExpression expression) throws MdxException;

	/**
	 * @param expression an expression
	 * @return its planned strings
	 * @throws MdxException if planning fails
	 */
	Collection<String> planString(IExpression expression) throws MdxException;

	/**
	 * @param expression an expression
	 * @return its planned tuples
	 * @throws MdxException if planning fails
	 */
	Collection<ITuple> planTuple(IExpression expression) throws MdxException;

	/**
	 * @param expression an expression
	 * @return its planned sets
	 * @throws MdxException if planning fails
	 */
	Collection<ISet> planSet(IExpression expression) throws MdxException;

	/**
	 * @param expression an expression evaluated as a value
	 * @return its planned values
	 * @throws MdxException if planning fails
	 */
	Collection<?> planValue(IExpression expression) throws MdxException;

	/**
	 * @param expression an expression
	 * @param expectedType the expected MDX type
	 * @param expectedClass the expected Java class of the values
	 * @return its planned values
	 * @throws MdxException if planning fails
	 */
	<T> Collection<T> planType(IExpression expression, Type expectedType, Class<T> expectedClass) throws MdxException;

}
