package com.syvirel.pivot.mdx;

import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.meta.IMdxNamedSet;
import com.syvirel.pivot.mdx.statement.IExpression;

import java.util.Collection;

/**
 * Reference to a named set within a statement. The named set is planned once for the whole
 * statement; the reference keeps the planned sets, and evaluates the set when the plan is not
 * an exact match of it.
 */
public interface INamedSetReference extends IExpression, IDefinedSet {

	/**
	 * @return the referenced named set
	 */
	IMdxNamedSet getNamedSet();

	/**
	 * Plans the named set and keeps the planned sets.
	 *
	 * @param planner the planner of the statement
	 * @throws MdxException if planning fails
	 */
	void plan(IExpressionPlanner planner) throws MdxException;

	/**
	 * @return the sets produced by {@link #plan(IExpressionPlanner)}
	 */
	Collection<ISet> getPlannedSet();

	/**
	 * @return whether the planned sets are exactly the named set
	 */
	boolean isExactMatch();

	/**
	 * Evaluates the named set expression, without using the planned sets.
	 *
	 * @param evaluator the evaluator of the statement
	 * @param reevaluate <code>true</code> to evaluate again even if a result is kept
	 * @return the evaluated set
	 * @throws MdxException if evaluation fails
	 */
	ISet nonOptimizedEvaluate(IExpressionEvaluator evaluator, boolean reevaluate) throws MdxException;

}
