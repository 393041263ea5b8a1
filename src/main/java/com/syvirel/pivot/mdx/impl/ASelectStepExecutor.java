package com.syvirel.pivot.mdx.impl;

import com.syvirel.pivot.mdx.IExecutionContext;
import com.syvirel.pivot.mdx.IExpressionExecutor;
import com.syvirel.pivot.mdx.IMdxSlicer;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.statement.IAxisSpecification;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.ISelectBase;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.HashSet;
import java.util.Set;

/**
 * Runs one select: the slicer first, then each axis evaluated inside the slicer's context, then
 * afterAxes with all axis results.
 */
public abstract class ASelectStepExecutor<ExecutorType extends IExpressionExecutor<? extends IExecutionContext, ?>, AxisExecType, SelectType extends ISelectBase> {
	
	protected final SelectType select;
	protected final ExecutorType executor;
	
	public ASelectStepExecutor(SelectType select, ExecutorType executor) {
		super();
		this.select = select;
		this.executor = executor;
	}
	
	public ExecutorType getExecutor() {
		return executor;
	}
	
	public void runStep() throws MdxException {
		handleSelect(select);
	}


	/**
	 * Checks that all the {@link IMdxHierarchy hierarchies} that may be present in <code>axisResult</code> are correct.
	 * 
	 * @param axisResult the axis being checked
	 * @param hierarchies a holder for the hierarchies already visited.
	 * @throws MdxException -
	 */
	protected abstract void checkHierarchy(AxisExecType axisResult, Set<IMdxHierarchy> hierarchies) throws MdxException;
	
	protected abstract AxisExecType convert(ITuple tuple);
	
	protected void handleSelect(ISelectBase selectBase) throws MdxException { // NOSONAR
		// Holds the hierarchies encountered while evaluating each axis, and
		// check that the axes don't share any hierarchy.
		final Set<IMdxHierarchy> hierarchyHolder = new HashSet<>();
		beforeSlicer();
		final IMdxSlicer slicer = handleSlicer(selectBase.getSlicerAxis());
		final ITuple slicerTuple = slicer.getTuple();
		IExecutionContext context = (IExecutionContext) getExecutor().getContext();
		
		// The slicer's hierarchies are registered before any axis, so an axis reusing one of them
		// is rejected by checkHierarchy.
		if (null != slicerTuple) { // The slicer produced a tuple
			checkHierarchy(convert(slicerTuple), hierarchyHolder);
			context.push(slicerTuple);
		} else {
			// An empty push still happens so the pop in finally always has a matching frame.
			context.push();
		}
		try {
			// Marked inside try so the pushed context is popped even if marking or any axis fails.
			context.markSlicedContext();
			beforeAxes();
			final AxisExecType[] sets;
			if (null != selectBase.getAxes()) {
				sets = createArray(selectBase.getAxes().size());
				int i = 0;
				for (IAxisSpecification axis : selectBase.getAxes()) {
					if (axis.getExpression().getType() == Type.SET) {
						// In case the slicer is empty, and the current axis is 'NON EMPTY', we
						// really don't have to evaluate it.
						AxisExecType axisResult;
						if (slicer.emptyCells() && axis.getIsNonEmpty()) {
							axisResult = emptySet();
							sets[i] = axisResult;
						} else {
							axisResult = executeAxis(axis);
							// checkHierarchy also receives a null axis result; the null is
							// replaced by emptySet only afterwards.
							checkHierarchy(axisResult, hierarchyHolder);
							if (null != axisResult) {
								sets[i] = axisResult;
							} else {
								sets[i] = emptySet();
							}
						}
					} else {
						throw new IllegalStateException(axis.getExpression().getType() + " is not a set. The expression is "
								+ axis.getExpression());
					}
					// Incremented for every axis so sets[i] stays aligned with the axis order.
					i++;
				}
			} else {
				// With no axes afterAxes still runs, on a zero-length array.
				sets = createArray(0);
			}
			afterAxes(sets, slicer);
		} finally {
			context.pop();
		}
	}

	/**
	 * Calls {@link #executeSlicerExpression(IExpression)} only when the slicer
	 * axis is not null, otherwise returns an empty slicer.
	 * 
	 * @param slicerAxis the slicer axis, might be null
	 * @return The executed slicer axis
	 * @throws MdxException
	 */
	protected IMdxSlicer handleSlicer(IAxisSpecification slicerAxis) throws MdxException {
		if (slicerAxis == null) {
			return new MdxSlicer(false); // i.e. an empty slicer
		}
		return executeSlicerExpression(slicerAxis.getExpression());
	}
	
	protected abstract void beforeSlicer() throws MdxException;
	
	protected void beforeAxes() throws MdxException {}
	
	protected void afterAxes(AxisExecType sets[], IMdxSlicer slicer) throws MdxException {}
	
	protected abstract IMdxSlicer executeSlicerExpression(IExpression expression) throws MdxException;

	protected abstract AxisExecType executeAxis(IAxisSpecification axis) throws MdxException;

	protected abstract AxisExecType emptySet();
	
	protected abstract AxisExecType[] createArray(int size);

}
