package com.syvirel.pivot.mdx;

import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.statement.ICompoundIdentifier;
import com.syvirel.pivot.mdx.statement.IExpression;

/**
 * Execution context used while the plan of a query is built. It keeps the sets planned
 * for the expressions, so that the evaluation can reuse them, and the addons that the
 * planned functions register.
 *
 * @param <T> not used by the engine, which handles this interface as a raw type
 */
public interface IPlanContext<T> extends IExecutionContext {

	/**
	 * Records an identifier that could not be resolved.
	 *
	 * @param unresolvedId the identifier
	 */
	void registerUnresolvedIdentifier(ICompoundIdentifier unresolvedId);

	/**
	 * Stores the set planned for an expression.
	 *
	 * @param exp the planned expression
	 * @param set its planned set
	 * @param isExactMatch whether the set is exactly the result of the expression
	 */
	void cachePlan(IExpression exp, ISet set, boolean isExactMatch);

	/**
	 * @param expression a planned expression
	 * @param exactMatch whether only an exact plan is wanted
	 * @return the set planned for the expression, <code>null</code> if none
	 */
	ISet getPlan(IExpression expression, boolean exactMatch);

	/**
	 * Registers an addon, replacing any addon registered under the same key.
	 *
	 * @param key key of the addon
	 * @param addon the addon
	 */
	void registerAddon(String key, IMdxAddon addon);

}
