package com.syvirel.pivot.mdx.plan.impl;

import com.syvirel.fwk.IPair;
import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.INamedSetReference;
import com.syvirel.pivot.mdx.IRTImpactCalculator;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.impl.ExpressionEvaluator;
import com.syvirel.pivot.mdx.meta.IHasDimensionality;
import com.syvirel.pivot.mdx.realtime.impl.MdxEvent;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.utils.impl.ClassMap;

import java.util.Collection;

/**
 * Representation of a pass of an expression. 
 * Allows configuring the pass and anyway defines top level API to update the cell plan result of an expression. 
 *
 */
public abstract class Pass {

	/**
	 * This ordinal is stored in the evaluation context before every evaluation or update of this
	 * pass.
	 */
	protected final int index;
	protected final CellPlan cellPlan;
	protected final CellPlanResultHeader header;
	public CellPlanResult cellPlanResult;
	protected final PassManager.PassType type;
	protected final ClassMap context = new ClassMap();

	public Pass(final PassManager.PassType type, final int index, final CellPlanResultHeader header) {
		super();
		this.type = type;
		this.index = index;
		this.cellPlan = new CellPlan(header.getHierarchyCount(), false);
		this.header = header;
	}

	public int getIndex() {
		return index;
	}

	public PassManager.PassType getType() {
		return type;
	}

	public ClassMap getContext() {
		return context;
	}

	/**
	 * Replaces the whole context rather than merging m into it.
	 */
	public void clearAndAddContext(ClassMap m) {
		this.context.clear();
		this.context.putAll(m);
	}

	public CellPlanResult.ICellPlanResultTupleCursor createCursor(final ITuple defaultTuple, IHasDimensionality[] resultHierarchies) {
		// Before the first execute, a result holding only the default tuple is created so that
		// cursors can still be built.
		if (null == cellPlanResult) {
			cellPlanResult  = new CellPlanResult(header, defaultTuple);
		}
		return cellPlanResult.createCursor(defaultTuple, resultHierarchies);
	}

	/**
	 * Each call builds a fresh CellPlanResult, so a result or cursor obtained earlier no longer
	 * reflects this pass.
	 */
	public void execute(IExpressionEvaluator evaluator) throws MdxException {
		// Create the current pass cell plan result
		this.cellPlanResult = new CellPlanResult(header,
				cellPlan.getMovingHierarchies(), ((IEvaluationContext) evaluator.getContext()).getDefaultContext());
		this.cellPlanResult.setEagerEvaluation(this.cellPlan.isEager());

		// Store the pass ordinal into the context to be accessible during evaluation
		((IEvaluationContext) evaluator.getContext()).setCurrentPassOrdinal(this.index);

		// The pass ordinal must be set before this call, because evaluation reads it from the
		// context.
		this.cellPlan.evaluate(evaluator, this.cellPlanResult, this.getContext());
	}

	/**
	 * This reuses the result of the last execute or createCursor call and passes null if neither
	 * has run.
	 */
	public MdxEvent update(ExpressionEvaluator evaluator, IRTImpactCalculator rtImpactCalculator) throws MdxException {
		// Store the pass ordinal into the context to be accessible during evaluation
		evaluator.getContext().setCurrentPassOrdinal(this.index);

		return this.cellPlan.update(evaluator, this.cellPlanResult, this.getContext(), rtImpactCalculator);
	}


	public IPair<MdxEvent,CellPlanResult.ICellPlanResultIterator> updateAndTrack(ExpressionEvaluator evaluator, IRTImpactCalculator rtImpactCalculator) throws MdxException {
		// Store the pass ordinal into the context to be accessible during evaluation
		evaluator.getContext().setCurrentPassOrdinal(this.index);

		return this.cellPlan.updateAndTrack(evaluator, this.cellPlanResult, this.getContext(), rtImpactCalculator);
	}

	public Collection<?> contributeAndForwardPlanning(IExpression exp, IExpressionPlanner planner, boolean planProperties) throws MdxException {
		return this.cellPlan.contributeAndForwardPlanning(exp, planner, planProperties);
	}

	public Collection<ISet> plan(INamedSetReference namedSetReference, IExpressionPlanner planner) throws MdxException {
		return this.cellPlan.plan(namedSetReference, planner);
	}

	/**
	 * add a named set dependency
	 * @param namedSet the named set this pass depends on
	 */
	public void addDependency(INamedSetReference namedSet) {
		this.cellPlan.addDependency(namedSet);
	}

	@Override
	public String toString() {
		// For example, an instance of a subclass named FooPass with index 2 prints as FooPass_2.
		return this.getClass().getSimpleName() + '_' + this.index;
	}
}
