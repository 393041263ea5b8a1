/*
 * Runs cell plan tasks only for their effects and produces no result value. Each task visit
 * returns null, and merges ignore their inputs. The intermediate result handler also returns null
 * from every method. Aggregate tasks are passed to executeAggregateTask. Tuple tasks run a formula
 * between track and untrack. Named sets are evaluated here only when flagged for non-optimized
 * evaluation.
 */
package com.syvirel.pivot.mdx.plan.impl;

import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.plan.impl.CellPlanExecutionTask.AggregateKeyTask;
import com.syvirel.pivot.mdx.plan.impl.CellPlanExecutionTask.NamedSetExecTask;
import com.syvirel.pivot.mdx.plan.impl.CellPlanExecutionTask.TupleExecTask;
import com.syvirel.pivot.mdx.plan.impl.CellPlanResult.IWriteCallback;

/**
 * {@link Void} based implementation of {@link ACellPlanExecutor}.
 * 
 *
 */
public class BasicCellPlanExecutor extends ACellPlanExecutor<IWriteCallback, Void, Void> {

	/**
	 * Create a basic cell plan executor.
	 * 
	 * @param evaluator pass expression evaluator
	 * @param result target result
	 * @param vtcontainer visual totals container
	 */
	public BasicCellPlanExecutor(IExpressionEvaluator evaluator, CellPlanResult result, VisualTotalsContainer vtcontainer) {
		super(evaluator, result, vtcontainer);
	}

	@Override
	public boolean isVoid() {
		// Reports true, which matches the Void type arguments: every result produced here is null.
		return true;
	}

	@Override
	public Void merge(Void result1, Void result2) {
		// Both inputs are always null here, so there is nothing to combine.
		return null;
	}

	@Override
	public Void visit(AggregateKeyTask aggregateKeyTask, Void arg) throws MdxException {
		// Passes the key, epoch and tuples to executeAggregateTask, whose return type is Void.
		return executeAggregateTask(aggregateKeyTask.getKey(), aggregateKeyTask.getEpoch(), aggregateKeyTask.getTuples());
	}

	@Override
	public Void visit(TupleExecTask tupleExecTask, Void arg) throws MdxException {
		// Only tasks without expression or with eager evaluation are executed here
		if(tupleExecTask.getExpression()==null || tupleExecTask.isEagerEvaluation()){
			// The tracker is released in the finally block, so it is closed even when
			// executeFormulaTask throws an MdxException.
			FormulaExecutionTracker.ComputeTracker tracker = track(tupleExecTask.getTuple(), tupleExecTask.getExpression());
			try {
				executeFormulaTask(tupleExecTask.getTuple(), tupleExecTask.getExpression());
			} finally {
				untrack(tracker);
			}
		}
		// Skipped tasks return null, the same as tasks that were executed.
		return null;
	}

	@Override
	public Void visit(NamedSetExecTask namedSetExecTask, Void arg) throws MdxException {
		// Named sets without this flag do nothing here; flagged ones are evaluated with false as
		// the second argument.
		if(namedSetExecTask.isNonOptimizedEvaluation()) {
			namedSetExecTask.getNamedSet().nonOptimizedEvaluate(evaluator, false);
		}
		return null;
	}
	
	@Override
	protected IIntermediateResultHandler<IWriteCallback, Void> getIntermediateResultHandler() {
		// One shared instance serves every executor; it has no fields.
		return VoidIntermediateResultHandler.INSTANCE;
	}

	/**
	 * {@link IIntermediateResultHandler} implementation for void tasks.
	 * 
	 *
	 */
	protected static class VoidIntermediateResultHandler implements IIntermediateResultHandler<IWriteCallback, Void> {
		/**
		 * Singleton.
		 */
		protected static final VoidIntermediateResultHandler INSTANCE = new VoidIntermediateResultHandler();

		@Override
		public Void createMainResult() {
			return null;
		}

		@Override
		public IWriteCallback createIntermediateResult(int valueIndex) {
			return null;
		}

		@Override
		public IWriteCallback mergeIntermediate(IWriteCallback interm1, IWriteCallback interm2) {
			return null;
		}

		@Override
		public Void mergeIntermediateToMain(Void main, IWriteCallback interm) {
			return null;
		}

		@Override
		public Void mergeMain(Void main1, Void main2) {
			return null;
		}
	}
}
