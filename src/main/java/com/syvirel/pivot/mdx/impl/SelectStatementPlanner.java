package com.syvirel.pivot.mdx.impl;

import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.context.impl.MdxContextUtil;
import com.syvirel.pivot.mdx.ExecutionFlag;
import com.syvirel.pivot.mdx.IExecutionContext;
import com.syvirel.pivot.mdx.IMdxSlicer;
import com.syvirel.pivot.mdx.INamedSetReference;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.MdxRuntimeException;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.AllowRecyclingProcedure;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.plan.impl.Pass;
import com.syvirel.pivot.mdx.plan.impl.PassExecutor;
import com.syvirel.pivot.mdx.plan.impl.PassManager;
import com.syvirel.pivot.mdx.statement.IAxisSpecification;
import com.syvirel.pivot.mdx.statement.ISelectStatement;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * 
 * {@link ISelectStatement} planer implementation
 * 
 *
 */
public class SelectStatementPlanner extends ASelectBasePlanner{

	/** The select statement */
	protected final ISelectStatement selectStatement;

	/** The values of the {@link INamedSetReference} used by this statement */
	protected final Collection<INamedSetReference> namedSets;
	/** MDX expression evaluator */
	protected final ExpressionEvaluator evaluator;

	/** Pass executor */
	protected final PassExecutor passExecutor;

	/**
	 * Default constructor.
	 * 
	 * @param selectStatement The {@link ISelectStatement} to plan
	 * @param planner MDX Expression planner instance
	 * @param evaluator MDX expression evaluator instance
	 * @param passExecutor Pass executor instance
	 * @param namedSets The collection of {@link INamedSetReference} referred by this statement.
	 */
	public SelectStatementPlanner(final ISelectStatement selectStatement, final ExpressionPlanner planner,
			final ExpressionEvaluator evaluator, final PassExecutor passExecutor,
			final Collection<INamedSetReference> namedSets) {
		super(selectStatement, planner);
		this.namedSets = namedSets;
		this.selectStatement = selectStatement;
		this.evaluator = evaluator;
		this.passExecutor = passExecutor;
	}

	/** {@inheritDoc} */
	@Override
	protected void beforeSlicer() throws MdxException {
		// Marks this as the outer statement, so planning below runs outside sub-select mode;
		// sub-select planners set this flag to true.
		getContext().set(ExecutionFlag.SUB_SELECT, false);
	}

	/** {@inheritDoc} */
	@Override
	protected void beforeAxes() throws MdxException {
		// Named sets are planned before super.beforeAxes(), so the axes planned next can refer to
		// them.
		planNamedSets();

		super.beforeAxes();

		IMdxContext ctx = getContext().getMdxContext();
		// The flag follows the setting in the MDX context while axes are planned; afterAxes()
		// turns it off again for cell planning.
		getContext().set(ExecutionFlag.LIGHT_CROSSJOIN,
				MdxContextUtil.getLightCrossJoinEnabled(ctx));
	}

	/**
	 * Planning the {@link INamedSetReference} referred by this query
	 * @throws MdxException Exception during planning.
	 */
	protected void planNamedSets() throws MdxException {
		// This only fails when the statement refers to named sets; a range slicer with no named
		// sets goes through.
		if (!namedSets.isEmpty() && getContext().getSlicedContext().isRange()) {
			throw new UnsupportedOperationException("Range slicer are not currently supported");
		}

		// Plan all named sets of this statement
		for (INamedSetReference namedSet : namedSets) {
			namedSet.plan(getExecutor());
		}
	}

	/** {@inheritDoc} */
	@Override
	protected Collection<ISet> executeAxis(IAxisSpecification axis)
			throws MdxException {

		// Each axis sets its own NON_EMPTY flag before it is planned, overwriting the value left
		// by the previous axis.
		getContext().set(ExecutionFlag.NON_EMPTY, axis.getIsNonEmpty());
		return super.executeAxis(axis);
	}


	/**
	 * Post-axes evaluation version of {@link ASelectBaseEvaluator#afterAxes(ISet[], IMdxSlicer)}
	 * The axes tuples and selected measures is used in the
	 * TopSelect pass  
	 * 
	 */
	@Override
	protected void afterAxes(Collection<ISet>[] sets, IMdxSlicer slicer) throws MdxException {
		// With no axes, no cells are planned and no TopSelect pass is created.
		if (sets==null) {
			return;
		}

		// Currently the planner and the executor are one single thing
		@SuppressWarnings("unchecked")
		ExpressionExecutor<?, ?> executor = (ExpressionExecutor<?, ?>) getExecutor();

		// Keep initial default context
		IExecutionContext context = executor.getContext();
		// Cloned before the flags below and the cell loop change the context, so the TopSelect
		// pass gets the default tuple as it was on entry.
		ITuple defaultTuple = (ITuple) context.getInitialDefaultContext().clone();

		// Prepare the execution context
		context.set(ExecutionFlag.AXIS, false);
		context.set(ExecutionFlag.DISTINCT, false);
		context.set(ExecutionFlag.NON_EMPTY, false);
		context.set(ExecutionFlag.ORDERED, true);
		context.set(ExecutionFlag.LIGHT_CROSSJOIN, false);
		context.set(ExecutionFlag.VALUE_EXECUTION, true);

		// Attach cell pass to the select statement
		Pass cellPass = executor.getCurrentPass();
		// The current pass is taken before the loop, so every cell planned below goes into it, and
		// it becomes the only child of the TopSelect pass.
		evaluator.setCellPass(cellPass);

		// Unroll the axis tuples just to register each tuple as a
		// configuration in the execution context. At the end of
		// this loop, the context has been entirely and uniquely
		// configured with all axis tuples.
		if (!slicer.emptyCells()) {
			// Each call below index sets.length receives one set per axis: with axes of 2 and 3
			// sets, planCells(ISet[], ITuple) runs 6 times. When the slicer reports empty cells,
			// nothing is planned, but the TopSelect pass is still created.
			iterateAndPlanCells(sets,
					slicer.getTuple(),
					new ISet[sets.length],
					0
					);
		}

		// Finally create the top select pass with
		// the select statement and the default context
		// as parameters
		List<Pass> children = Collections.<Pass>singletonList(cellPass);

		executor.getPassManager().createNode(PassManager.PassType.TopSelect, children,
				new Object[] {selectStatement, defaultTuple});

	}

	/**
	 * Recursively iterate over the sets to plan the underlying tuples
	 * @param sets the sets of each axis
	 * @param slicerTuple slicer tuple
	 * @param cursor cursor position
	 * @param index index of the axis currently unrolled
	 * @throws MdxException Exception during planning.
	 */
	protected void iterateAndPlanCells(Collection<ISet>[] sets, ITuple slicerTuple, ISet[] cursor, int index) throws MdxException
	{
		// cursor is shared by the whole recursion; at this depth only the entries below index are
		// filled, and all of them are filled once index reaches sets.length.
		if (index == sets.length) {
			// Finally configure the execution context with these ordinals,
			// evaluate each expression with the slicer and plan each cell
			planCells(cursor, slicerTuple);
		}
		else {
			// .. otherwise, continue unrolling the outer product
			for (ISet set : sets[index]) {
				cursor[index] = set;
				iterateAndPlanCells(sets, slicerTuple, cursor, index+1);
			}
		}
	}

	/**
	 * Plans the underlying measures of the given tuples with the context of the slicer
	 * @param sets A Cartesian product of locations
	 * @param slicerTuple The slicer tuple
	 * @throws MdxException Exception during planning.
	 */
	protected void planCells(ISet[] sets, ITuple slicerTuple) throws MdxException {

		// Popping in finally keeps the members set for each tuple from leaking into the next
		// combination, even when planning throws.
		getContext().push();
		try {
			planCells(sets, 0, new int[sets.length]);
		}
		finally {
			getContext().pop();
		}
	}

	/**
	 * Recursively fetch members from sets to build up final results
	 * @param sets A Cartesian product of locations
	 * @param index The index of the axis to iterate on
	 * @param pos After recursive execution, (pos[i], i=0..sets.length) give the
	 *            position of each tuple element in the result sub-set. 
	 * @throws MdxException Exception during execution.
	 */
	protected void planCells(final ISet[] sets, final int index, final int[] pos) throws MdxException {
		// Reached once per combination of tuples, one per axis, after each has been applied to the
		// context.
		if (index == sets.length) {
			// Evaluate the measure value and plan additional pass per measures
			// if needed.
			((ExpressionPlanner) getExecutor()).planCurrentAndProperties();
		}
		else {

			// For every tuple in each set
			sets[index].forEachTuple(new AllowRecyclingProcedure<ITuple>() {

				// The counter belongs to this procedure instance, so positions restart at 0 for
				// each pass over the set.
				int i=0;

				@Override
				public boolean execute(ITuple element) {

					// Store the position in the current set
					pos[index] = i;

					// set the current context
					IExecutionContext ec = getContext();
					// The tuple is applied before recursing, so deeper levels and
					// planCurrentAndProperties see it.
					ec.setMembersQuick(element);

					// and recurse
					try {
						planCells(sets, index+1, pos);
					}
					catch (MdxException mdxE) {
						// The procedure cannot throw checked exceptions,
						// so wrap it in an MdxRuntimeException.
						throw new MdxRuntimeException(mdxE);
					}

					i++;
					// Returning true continues with the remaining tuples of the set.
					return true;
				}

			}, true);
		}
	}

}
