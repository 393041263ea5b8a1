package com.syvirel.pivot.mdx;

import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Type;

/**
 * Evaluates MDX expressions in the current tuple of its {@link IEvaluationContext}.
 */
public interface IExpressionEvaluator extends IExpressionExecutor<IEvaluationContext, Object> {

	/**
	 * @param set a set that may hold non leaf or calculated members
	 * @return the set of the tuples it stands for in the cube
	 */
	ISet expandSet(ISet set);

	/**
	 * @param tuple a tuple that may hold non leaf or calculated members
	 * @return the set of the tuples it stands for in the cube
	 */
	ISet expandTuple(ITuple tuple);

	/**
	 * @return the value of the current cell (current tuple of the context)
	 * @throws MdxException if evaluation fails
	 */
	Object evaluateCurrent() throws MdxException;

	/**
	 * @param expression an expression
	 * @return its value as a boolean
	 * @throws MdxException if evaluation fails
	 */
	Boolean evaluateBoolean(IExpression expression) throws MdxException;

	/**
	 * @param expression an expression
	 * @return its value as a hierarchy
	 * @throws MdxException if evaluation fails
	 */
	IMdxHierarchy evaluateHierarchy(IExpression expression) throws MdxException;

	/**
	 * @param expression an expression
	 * @return its value as a level
	 * @throws MdxException if evaluation fails
	 */
	IMdxLevel evaluateLevel(IExpression expression) throws MdxException;

	/**
	 * @param expression an expression
	 * @return its value as a member
	 * @throws MdxException if evaluation fails
	 */
	IMdxFixedMember evaluateMember(IExpression expression) throws MdxException;

	/**
	 * @param expression an expression
	 * @return its value as a number
	 * @throws MdxException if evaluation fails
	 */
	Number evaluateNumeric(IExpression expression) throws MdxException;

	/**
	 * @param expression an expression
	 * @return its value as a string
	 * @throws MdxException if evaluation fails
	 */
	String evaluateString(IExpression expression) throws MdxException;

	/**
	 * @param expression an expression
	 * @return its value as a tuple
	 * @throws MdxException if evaluation fails
	 */
	ITuple evaluateTuple(IExpression expression) throws MdxException;

	/**
	 * @param expression an expression
	 * @return its value as a set
	 * @throws MdxException if evaluation fails
	 */
	ISet evaluateSet(IExpression expression) throws MdxException;

	/**
	 * @param expression an expression
	 * @return its value (a cell value)
	 * @throws MdxException if evaluation fails
	 */
	Object evaluateValue(IExpression expression) throws MdxException;

	/**
	 * @param expression an expression
	 * @param expectedType the expected MDX type
	 * @param expectedClass the expected Java class of the value
	 * @return the value of the expression
	 * @throws MdxException if evaluation fails
	 */
	<T> T evaluateType(IExpression expression, Type expectedType, Class<T> expectedClass) throws MdxException;

	/**
	 * @param vtExpression the set argument of VisualTotals
	 * @return the evaluated set
	 * @throws MdxException if evaluation fails
	 */
	ISet evaluateVisualTotalsSet(IExpression vtExpression) throws MdxException;

	/**
	 * @param call a call of IIf that returns a set
	 * @return the evaluated set
	 * @throws MdxException if evaluation fails
	 */
	ISet evaluateSetIIf(IFunctionCall call) throws MdxException;

}
