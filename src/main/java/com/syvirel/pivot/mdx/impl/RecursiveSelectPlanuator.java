package com.syvirel.pivot.mdx.impl;

import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.impl.ContextUtils;
import com.syvirel.pivot.mdx.INamedSetReference;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.plan.impl.Pass;
import com.syvirel.pivot.mdx.plan.impl.PassExecutor;
import com.syvirel.pivot.mdx.plan.impl.PassManager;
import com.syvirel.pivot.mdx.result.impl.MdxCellSet;
import com.syvirel.pivot.mdx.statement.ISelectStatement;
import com.syvirel.pivot.mdx.statement.ISubSelect;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 *
 * Planner for select statements, in which subselects are hierarchically placed. Actual algorithm
 * is run by {@link SelectStatementPlanner}
 * See {@link ARecursiveSelectVisitor} for further details
 */
public class RecursiveSelectPlanuator extends ARecursiveSelectVisitor<MdxCellSet> {

	protected final ExpressionPlanner planner;
	protected final ExpressionEvaluator evaluator;
	protected final PassExecutor passExecutor;

	/** List of named sets that need to be planned for */
	final Collection<INamedSetReference> namedSetsToPlan;

	/**
	 * Constructor
	 * 
	 * @param planner
	 * @param evaluator
	 * @param passExecutor
	 * @param namedSetsToPlan Collection of named sets on which the planing must focus
	 */
	public RecursiveSelectPlanuator(ExpressionPlanner planner, ExpressionEvaluator evaluator, PassExecutor passExecutor, Collection<INamedSetReference> namedSetsToPlan) {
		super();
		this.planner = planner;
		this.evaluator = evaluator;
		this.passExecutor = passExecutor;
		this.namedSetsToPlan = namedSetsToPlan;
	}


	/**
	 * Select expression
	 * <li>{@link #handleSelect(ISelectStatement)} is called, the user {@code context} is snapshotted before and restored after</li>
	 */
	@Override
	public MdxCellSet visit(ISelectStatement select) throws MdxException {
		final IContext context = evaluator.getContext().getPivotContext();

		// The context is snapshotted before visiting and restored in the finally block, so changes
		// made while planning nested subselects are undone even when an exception escapes.
		final IContextSnapshot snapshot = ContextUtils.snapshotUserContext(context);

		try {
			return super.visit(select);
		} finally {
			ContextUtils.restoreContext(context, snapshot);
		}

	}

	/**
	 * Make calculation passes, generate appropriate scope
	 */
	@Override
	protected MdxCellSet handleSelect(ISelectStatement select) throws MdxException {

		final PassManager passManager = evaluator.getPassManager();

		// create scope As a pass children
		final Pass currentPass = passManager.createNode(PassManager.PassType.Regular, getChildrenPasses());
		// The new pass is made current before planning so the statement planner works in it. It
		// sits above any earlier subselect pass.
		evaluator.setCurrentPass(currentPass);

		final SelectStatementPlanner selectPlanner = new SelectStatementPlanner(select, planner, evaluator, passExecutor, namedSetsToPlan);

		selectPlanner.runStep();

		// Post condition
		if(passManager.getLeafCount() != 1) {
			// Planning must leave exactly one leaf pass. Any other count is treated as a planning
			// error, and nothing is executed.
			throw new IllegalStateException("There are " + passManager.getLeafCount() + " leaves (!=1)");
		}

		return passManager.execute(evaluator, passExecutor);
	}

	/**
	 * Replace the top pass with a sub select pass<br/>
	 * See {@link SubSelectPlanner} for further details.
	 */
	@Override
	protected void handleSubSelect(ISubSelect subselect) throws MdxException {

		// Each subselect pass is stacked on the current pass and becomes current, so the next
		// subselect or the final select chains onto it.
		final Pass currentPass = evaluator.getPassManager().createNode(PassManager.PassType.SubSelect, getChildrenPasses(), subselect);

		evaluator.setCurrentPass(currentPass);

		// Unlike the select, a subselect is executed right away, within this call, once it has
		// been planned.
		final SubSelectPlanner subSelPlanner = new SubSelectPlanner(subselect, planner);

		// Plan this subselect
		subSelPlanner.runStep();

		// Execute the subselect
		evaluator.getPassManager().accept(passExecutor, evaluator.getCurrentPass());
	}

	/**
	 * Returns null when there is no pass yet, so the first node has no children. Otherwise it
	 * returns a one-element list holding the current pass.
	 */
	private List<Pass> getChildrenPasses() {
		// Get passes from current scope to power it with the future one
		return evaluator.getCurrentPass() != null ? Collections.singletonList(evaluator.getCurrentPass()) : null;
	}
}
