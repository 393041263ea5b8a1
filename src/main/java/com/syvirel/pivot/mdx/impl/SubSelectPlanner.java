package com.syvirel.pivot.mdx.impl;

import com.syvirel.pivot.mdx.ExecutionFlag;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.statement.ISubSelect;

/**
 * {@link ISubSelect} MDX planner
 *
 */
public class SubSelectPlanner extends ASelectBasePlanner{

	/**
	 * Default constructor.
	 * @param select The select statement
	 * @param executor MDX expression executor
	 */
	public SubSelectPlanner(final ISubSelect select,
			final ExpressionPlanner executor) {
		super(select, executor);
	}

	/** {@inheritDoc} */
	@Override
	protected void beforeSlicer() throws MdxException {
		// Puts planning into sub-select mode before the slicer; SelectStatementPlanner sets it
		// back to false for the outer statement.
		getContext().set(ExecutionFlag.SUB_SELECT, true);
	}
}
