/*
 * Runs cell plan tasks for real-time queries and stores each cell's RTScope, and its pivot
 * dependencies for aggregates, on the tasks themselves. Every visit returns null, because the
 * result type is Void and merge yields null for any pair. Sub-cube dependencies go to the shared
 * CellPlanResult, while per-task dependencies are kept in the RTScope being built. The nested
 * handler combines RTWriteCallback partial results into RTScope main results, treating null as an
 * empty side.
 */
package com.syvirel.pivot.mdx.realtime.impl;

import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.query.IGetAggregatesQuery;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.plan.impl.ACellPlanExecutor;
import com.syvirel.pivot.mdx.plan.impl.CellPlanExecutionTask;
import com.syvirel.pivot.mdx.plan.impl.CellPlanResult;
import com.syvirel.pivot.mdx.plan.impl.FormulaExecutionTracker;
import com.syvirel.pivot.mdx.plan.impl.VisualTotalsContainer;

import java.util.Set;

/**
 * Real-time cell plan executor. It only implements the task execution
 * methods, it delegates the cellplan run methods to the parent abstract class.
 */
public class RTCellPlanExecutor extends ACellPlanExecutor<RTWriteCallback, RTScope, Void> {

	public RTCellPlanExecutor(IExpressionEvaluator evaluator, CellPlanResult result,
			VisualTotalsContainer vtcontainer) {
		super(evaluator, result, vtcontainer);
	}

	@Override
	public boolean isVoid() {
		// Declares the results as void, consistent with merge returning null for any pair.
		return true;
	}

	@Override
	public Void merge(Void result1, Void result2) {
		return null;
	}

	@Override
	public Void visit(CellPlanExecutionTask.AggregateKeyTask aggregateKeyTask, Void from) throws MdxException {
		// The scope and pivot dependencies computed for the aggregate key are copied onto the
		// task, which is where they are kept; the visit itself returns nothing.
		RTScope rtScope = executeAggregateTask(aggregateKeyTask.getKey(), aggregateKeyTask.getEpoch(),
				aggregateKeyTask.getTuples());
		aggregateKeyTask.setScope(rtScope.getScope());
		aggregateKeyTask.setPivotDependencies(rtScope.getPivotDependencies());
		return null;
	}

	@Override
	protected int registerPivotDependency(ISubCubeProperties subCube, IGetAggregatesQuery query, boolean realtime,
			Set<String> branches) {
		// Delegates to the shared CellPlanResult and returns its int result, the id for this
		// sub-cube query.
		return result.addDependency(subCube, query, realtime, branches);
	}

	@Override
	protected void registerTaskDependency(IMdxMember[] template, int pivotDependencyId, RTScope taskResult) {
		// Records the template tuple against the given pivot dependency id inside the task's
		// RTScope.
		taskResult.addPivotDependency(template, pivotDependencyId);
	}

	@Override
	public Void visit(CellPlanExecutionTask.TupleExecTask tupleExecTask, Void from) throws MdxException {
		// Only cells whose expression is null, or that are flagged for eager evaluation, are
		// computed here; other tuple tasks are skipped and get no scope set.
		if (tupleExecTask.getExpression() == null || tupleExecTask.isEagerEvaluation()) {
			// Configure Cancellation
			FormulaExecutionTracker.ComputeTracker tracker = track(tupleExecTask.getTuple(), tupleExecTask.getExpression());
			try {
				// Non-connected cell, compute it
				RTScope rtScope = executeFormulaTask(tupleExecTask.getTuple(), tupleExecTask.getExpression());
				tupleExecTask.setScope(rtScope.getScope());
			} finally {
				// Remove computation from tracked
				untrack(tracker);
			}
		}
		return null;
	}

	@Override
	public Void visit(CellPlanExecutionTask.NamedSetExecTask namedSetExecTask, Void from) throws MdxException {
		// If the named set needs a non-optimized evaluation, evaluate it
		if (namedSetExecTask.isNonOptimizedEvaluation()) {
			namedSetExecTask.getNamedSet().nonOptimizedEvaluate(evaluator, true);
		}
		return null;
	}

	@Override
	protected IIntermediateResultHandler<RTWriteCallback, RTScope> getIntermediateResultHandler() {
		// Returns the single shared handler, which holds no state, rather than a new one per
		// executor.
		return RTIntermediateResultHandler.INSTANCE;
	}

	/**
	 * {@link IIntermediateResultHandler} for {@link RTWriteCallback} and {@link RTScope}.
	 */
	protected static class RTIntermediateResultHandler implements IIntermediateResultHandler<RTWriteCallback, RTScope> {

		/** Shared instance */
		protected static final RTIntermediateResultHandler INSTANCE = new RTIntermediateResultHandler();

		@Override
		public RTScope createMainResult() {
			return new RTScope();
		}

		@Override
		public RTWriteCallback createIntermediateResult(int valueIndex) {
			return new RTWriteCallback(valueIndex);
		}

		@Override
		public RTWriteCallback mergeIntermediate(RTWriteCallback interm1, RTWriteCallback interm2) {
			// Null acts as an identity: merging with null returns the other side unchanged, and
			// only two non-null callbacks produce a new combined RTWriteCallback.
			if (interm1 == null)
				return interm2;
			if (interm2 == null)
				return interm1;

			return new RTWriteCallback(interm1, interm2);
		}

		@Override
		public RTScope mergeIntermediateToMain(RTScope main, RTWriteCallback interm) {
			// With no main result yet, a non-null callback is wrapped in a fresh RTScope; two
			// nulls stay null.
			if (main == null)
				return interm == null ? null : new RTScope(interm);
			if (interm == null)
				return main;

			return new RTScope(main, interm);
		}

		@Override
		public RTScope mergeMain(RTScope main1, RTScope main2) {
			// Same null-as-identity rule as for intermediates, so mergeMain(null, s) returns s
			// itself.
			if (main1 == null)
				return main2;
			if (main2 == null)
				return main1;

			return new RTScope(main1, main2);
		}
	}
}
