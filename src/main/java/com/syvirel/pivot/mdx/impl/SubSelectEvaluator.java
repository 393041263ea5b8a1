package com.syvirel.pivot.mdx.impl;

import com.syvirel.pivot.mdx.ExecutionFlag;
import com.syvirel.pivot.mdx.IExecutionContext;
import com.syvirel.pivot.mdx.IMdxSlicer;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.statement.ISubSelect;

/**
 * MDX Sub Select evaluator
 *
 */
public class SubSelectEvaluator extends ASelectBaseEvaluator<ISubSelect> {

	/** Axes results */
	protected ISet[] axes;

	/**
	 * Default constructor
	 * @param select the sub-select to evaluate
	 * @param evaluator MDX expression evaluator
	 */
	public SubSelectEvaluator(ISubSelect select, ExpressionEvaluator evaluator) {
		super(select, evaluator);
	}

	/** {@inheritDoc} */
	@Override
	protected void beforeSlicer() throws MdxException {
		// Set the context sub-select flag
		getContext().set(ExecutionFlag.SUB_SELECT, true);
	}

	/** {@inheritDoc} */
	@Override
	protected void beforeAxes() throws MdxException {
		// super runs first, so the flags below override whatever the base class set.
		super.beforeAxes();

		IExecutionContext context = getContext();
		// Set axis flag
		context.set(ExecutionFlag.AXIS, true);
		// Ordered only in real-time mode
		context.set(ExecutionFlag.ORDERED, context.has(ExecutionFlag.REAL_TIME));
		// Distinct results
		context.set(ExecutionFlag.DISTINCT, true);
		// No NonEmpty computation for sub-selects
		context.set(ExecutionFlag.NON_EMPTY, false);
	}

	/**
	 * Returns the axes results
	 * @return the axes
	 */
	public ISet[] getAxes(){
		// Null until afterAxes has run.
		return axes;
	}

	/** {@inheritDoc} */
	@Override
	protected void afterAxes(ISet[] sets, IMdxSlicer slicer) throws MdxException {
		// Keeps the axis sets for getAxes(); nothing else is evaluated after the axes.
		this.axes = sets;
	}

}
