package com.syvirel.pivot.mdx.impl;

import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.statement.ISelectStatement;
import com.syvirel.pivot.mdx.statement.ISubSelect;

/**
 * <p>
 * Abstract class visiting an {@link ISelectStatement} and all its embedded
 * {@link ISubSelect}.
 * </p>
 */
public abstract class ARecursiveSelectVisitor<T> {

	/**
	 * Actual visit to be implemented by abstract classes. This method is called in a Bottom Up fashion (the leaf SubSelect is
	 * handled first, then the second level, etc.).
	 * 
	 * @param subselect
	 */
	protected abstract void handleSubSelect(final ISubSelect subselect) throws MdxException;

	/**
	 * Actual visit to be implemented by abstract classes. This method is called for every MDX query, after all its
	 * SubSelect clauses, if any, have been handled.
	 * 
	 * @param select
	 * @return the result of the visit
	 * @throws MdxException
	 */
	protected abstract T handleSelect(final ISelectStatement select) throws MdxException;

	/**
	 * Goes down to the lowest-level sub-select clause and processes it. Then processes each upper-level sub-select
	 * in turn, up to this one.
	 * 
	 * @param subselect
	 */
	protected void visit(final ISubSelect subselect) throws MdxException {
		// Lookup under the subselect if there could be an additional subselect
		final ISubSelect subsubselect = subselect.getFromClause().getSubSelect();
		// Recursion goes down before handling, so the innermost subselect is handled first and
		// this one last. Nesting depth is limited by the call stack.
		if (null != subsubselect) {
			// Continue deeper to find the most underlying subselect
			visit(subsubselect);
		}

		// Handle this subselect
		handleSubSelect(subselect);
	}

	/**
	 * Processes all the sub-select clauses, if any, from the lowest level up, then processes the main statement.
	 * 
	 * @param select
	 * @return the result of the handle Select
	 */
	public T visit(ISelectStatement select) throws MdxException {
		final ISubSelect subselect = select.getFromClause().getSubSelect();
		if (subselect != null) {
			// Look for sub-selects, if any
			visit(subselect);
		}

		// Runs only after every nested subselect has been handled, so handleSelect can rely on
		// their effects.
		return handleSelect(select);
	}
}
