package com.syvirel.pivot.mdx.realtime.impl;

import com.syvirel.fwk.IPair;
import com.syvirel.pivot.mdx.IMdxSlicer;
import com.syvirel.pivot.mdx.IRTExpressionDependency;
import com.syvirel.pivot.mdx.IRTImpactCalculator;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.Tuples;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.impl.ExpressionEvaluator;
import com.syvirel.pivot.mdx.impl.RTExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.impl.SelectStatementEvaluator;
import com.syvirel.pivot.mdx.impl.SubSelectEvaluator;
import com.syvirel.pivot.mdx.meta.IMdxFormulaMember;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.plan.impl.CellPlanResult;
import com.syvirel.pivot.mdx.plan.impl.Pass;
import com.syvirel.pivot.mdx.plan.impl.PassManager;
import com.syvirel.pivot.mdx.statement.IAxisSpecification;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.ISelectStatement;
import com.syvirel.pivot.mdx.statement.ISubSelect;
import com.syvirel.pivot.mdx.utils.impl.ColoredDirectedAcyclicGraph;

import java.util.Arrays;
import java.util.List;

/**
 * This visitor re-evaluates the <code>Pass</code>es that are not filtered out.
 *
 */
public class PassUpdater extends ADepthFirstVisitor {

	protected final IRTImpactCalculator rtImpactCalculator;
	protected final int nbHierarchies;
	protected final RTExpressionDependencyVisitor visitor;
	protected RTUpdateResult result;
	protected MdxEvent currentEvent;
	protected CellPlanResult.ICellPlanResultIterator updCellIterator;
	protected final int cellPassOrdinal;
	
	public PassUpdater(
			ExpressionEvaluator evaluator, 
			IRTImpactCalculator rtImpactCalculator,
			int cellPassOrdinal) {
		
		super(evaluator);
		this.rtImpactCalculator = rtImpactCalculator;
		this.nbHierarchies = evaluator.getContext().getCube().getHierarchyCount();
		this.visitor = new RTExpressionDependencyVisitor(nbHierarchies);
		this.cellPassOrdinal = cellPassOrdinal;

	}
	
	/**
	 * Once the update is known to be impossible, nothing further can be done. So, we just skip the visit.
	 * @return whether the update has already failed
	 */
	protected boolean failedUpdate() {
		// A null result means no decision has been made yet; only CANNOT_UPDATE stops the visit.
		return null != result && result.cannotUpdate();
	}

	public RTUpdateResult getResult() {
		return result;
	}
	
	/**
	 * Evaluates the pass and sets up {@link #currentEvent} and {@link #result} accordingly.
	 * 
	 * @param pass the {@link Pass} to evaluate
	 * 
	 * @throws MdxException if the evaluation fails
	 */
	public void update(Pass pass) throws MdxException {
		// The cell pass also tracks the updated cells.
		if (pass.getIndex() == cellPassOrdinal) {
			// Only the cell pass yields the iterator of updated cells; process(TopSelectPass)
			// later reads it for incremental results.
			IPair<MdxEvent, CellPlanResult.ICellPlanResultIterator> upd = pass.updateAndTrack(evaluator, rtImpactCalculator);
			currentEvent =  upd.getLeft();
			updCellIterator = upd.getRight();
		} else {
			currentEvent = pass.update(evaluator, rtImpactCalculator);
		}
		if (currentEvent == null) {
			// A pass that cannot produce an event makes the whole update impossible.
			result = RTUpdateResult.CANNOT_UPDATE;
		}
	}

	@Override
	protected void process(PassManager.RegularPass pass) throws MdxException {
		if (failedUpdate()) {
			return;
		}
		update(pass);
	}
	
	protected boolean currentHasValueModified() {
		return currentEvent != null && currentEvent.getState() != UpdateState.NO_UPDATE;
	}

	@Override
	protected void process(final PassManager.SubSelectPass pass) throws MdxException {
		if (failedUpdate()) {
			return;
		}
		update(pass);

		ISubSelect subSelect = pass.getSelect();

		// Check the slicers
		boolean hasChanged = false;
		IAxisSpecification slicer = subSelect.getSlicerAxis();
		if (null != slicer) {
			IRTExpressionDependency dep = slicer.getExpression().accept(this.visitor);
			// The slicer is checked against whether values changed, while the axes below are
			// checked with false.
			hasChanged = this.rtImpactCalculator.isRTImpacted(dep, currentHasValueModified());
		}

		// Check the axes
		List<IAxisSpecification> axes = subSelect.getAxes();
		if (!hasChanged && null != axes) {
			for (IAxisSpecification axisSpec : axes) {
				IRTExpressionDependency dep = axisSpec.getExpression().accept(this.visitor);
				if (this.rtImpactCalculator.isRTImpacted(dep, false)) {
					hasChanged = true;
					break;
				}
			}
		}

		// With no impacted dependency, the axes are still recomputed on the updated cube and
		// compared to the stored ones. Any difference in membership blocks the update.
		if (!hasChanged && null != axes) {
			// Recompute the axes with the updated cube.
			final boolean[] hasChangedPointer = new boolean[1];
			SubSelectEvaluator subSelectEvaluator = new SubSelectEvaluator(subSelect, this.evaluator) {
				@Override
				protected void afterAxes(ISet[] newSets, IMdxSlicer slicer) throws MdxException {
					ISet[] computedAxes = pass.getComputedAxes();
					// Arrays.equals compares element by element, so every axis set must be equal
					// and in the same order.
					hasChangedPointer[0] = !Arrays.equals(computedAxes, newSets);
				}
			};
			subSelectEvaluator.runStep();
			hasChanged = hasChangedPointer[0];
		}

		if (hasChanged) {
			this.result = RTUpdateResult.CANNOT_UPDATE;
		} else {
			setContextAndRecomputeDefaultTuple(pass);
		}
	}
	
	@Override
	protected void visitTopSelect(final ColoredDirectedAcyclicGraph<Pass, ?> graph, final PassManager.TopSelectPass pass)
			throws MdxException {
		ISelectStatement statement = pass.getSelect();
		boolean needRestart = false;

		// get the previous default tuple used in the context
		ITuple previousDefaultTuple = pass.getDefaultTuple();

		// recompute the new default tuple with the to be updated cube
		evaluator.getContext().recomputeDefaultTuple(null);

		// get the new default tuple after the recompute
		ITuple defaultTuple = evaluator.getContext().getDefaultContext();

		// An empty cube always forces a restart, whatever the tuples hold.
		if (evaluator.getContext().getCube().isEmpty()) {
			needRestart = true;
		} else if (Tuples.equals(previousDefaultTuple, defaultTuple)) {
			// if there is no changes to the default tuple
			// check if the formula measures used impacted by RT events
			IMdxMember[] members = defaultTuple.arrayCopy();
			for (int i = 0; i < members.length; i++) {
				IMdxMember m = members[i];
				// The default tuple is unchanged, but a calculated member in it can still depend
				// on the changed data.
				if (m.isCalculated()) {
					IRTExpressionDependency dep = ((IMdxFormulaMember) m).getExpression().accept(this.visitor);
					if (this.rtImpactCalculator.needRestart(dep)) {
						needRestart = true;
						break;
					}
				}
			}
		} else {
			// if there is a change to the default tuple, restart is mandatory.
			needRestart = true;
		}

		// Check the slicers for impact
		IAxisSpecification slicer = statement.getSlicerAxis();
		if (!needRestart && null != slicer) {
			IRTExpressionDependency dep = slicer.getExpression().accept(this.visitor);
			needRestart = this.rtImpactCalculator.needRestart(dep);
		}

		// Check the axes for impact
		List<IAxisSpecification> axes = statement.getAxes();
		if (!needRestart && null != axes) {
			for (IAxisSpecification axis : axes) {
				IRTExpressionDependency dep = axis.getExpression().accept(this.visitor);
				if (this.rtImpactCalculator.needRestart(dep)) {
					needRestart = true;
					break;
				}
			}
		}

		if (needRestart) {
			this.result = RTUpdateResult.CANNOT_UPDATE;
		} else {
			// Passes below the top select are visited only when no restart is needed.
			super.visitTopSelect(graph, pass);
		}
	}

	@Override
	protected void process(final PassManager.TopSelectPass pass) throws MdxException {
		if (failedUpdate()) {
			return;
		}
		if (currentEvent == null) {
			this.result = RTUpdateResult.CANNOT_UPDATE;
			return;
		}

		ISelectStatement statement = pass.getSelect();
		boolean hasValueModified = currentHasValueModified();

		boolean isImpacted = false;

		// Check the slicers for impact
		IAxisSpecification slicer = statement.getSlicerAxis();
		if (null != slicer) {
			IRTExpressionDependency dep = slicer.getExpression().accept(this.visitor);
			isImpacted = this.rtImpactCalculator.isRTImpacted(dep, hasValueModified);
		}

		boolean hasNonEmpty = false;
		// Check the axes for impact.
		List<IAxisSpecification> axes = statement.getAxes();
		// This loop does not stop at the first impacted axis, because hasNonEmpty must account for
		// every axis. When the slicer is impacted, hasNonEmpty stays false, but the cell set is
		// then regenerated anyway.
		if (!isImpacted && null != axes) {
			for (IAxisSpecification axis : axes) {
				IRTExpressionDependency dep = axis.getExpression().accept(this.visitor);
				if (this.rtImpactCalculator.isRTImpacted(dep,hasValueModified)) {
					isImpacted = true;
				}
				hasNonEmpty |= axis.getIsNonEmpty();
			}
		}

		if (isImpacted) {
			// Regenerate the whole cell set.
			SelectStatementEvaluator producer = new SelectStatementEvaluator(pass.getSelect(), evaluator);
			producer.runStep();
			this.result = new RTUpdateResult(producer.getCellSet());
		} else {
			// Outcomes: NO_UPDATE gives NO_UPDATE. With a NON EMPTY axis, VALUE_CHANGE uses the
			// iterator and null transitions regenerate. Without one, only NULL_TO_VALUE
			// regenerates.
			if (currentEvent.getState() == UpdateState.NO_UPDATE) {
				// Nothing to update, return NO_UPDATE
				this.result = RTUpdateResult.NO_UPDATE;
			} else if (hasNonEmpty) {
				// Some axes are non empty. When cells change between null and a value,
				// the cell set is regenerated instead of using the update iterator.
				switch (currentEvent.getState()) {
				case VALUE_CHANGE: {
					this.result = new RTUpdateResult(this.updCellIterator);
					break;
				}
				case VALUE_TO_NULL:
				case NULL_TO_VALUE: {
					// State is either NULL_TO_VALUE or VALUE_TO_NULL.
					SelectStatementEvaluator producer = new SelectStatementEvaluator(pass.getSelect(), evaluator);
					producer.runStep();
					this.result = new RTUpdateResult(producer.getCellSet());
					break;
				}
				default:
					// Any state other than the three handled here is rejected, since NO_UPDATE was
					// already handled above.
					throw new IllegalStateException(currentEvent.getState().name());
				}
			} else {
				// Only cells going from null to a value require regenerating the cell set.
				if (currentEvent.getState() == UpdateState.NULL_TO_VALUE) {
					SelectStatementEvaluator producer = new SelectStatementEvaluator(pass.getSelect(), evaluator);
					producer.runStep();
					this.result = new RTUpdateResult(producer.getCellSet());
				} else {
					this.result = new RTUpdateResult(this.updCellIterator);
				}
			}
		}
	}

	@Override
	protected void process(final PassManager.VTPass pass, final Pass previous) throws MdxException {
		if (failedUpdate()) {
			return;
		}

		// Any impacted visual total expression prevents the update.
		boolean hasChanged = false;
		// Visual total expressions are checked before the pass is re-evaluated, so an impacted one
		// blocks the update without evaluating it.
		for (IExpression vtExpression : pass.getVisualTotalExpressions()) {
			IRTExpressionDependency dep = vtExpression.accept(this.visitor);
			if (this.rtImpactCalculator.isRTImpacted(dep, currentHasValueModified())) {
				hasChanged = true;
				break;
			}
		}

		if (hasChanged) {
			this.result = RTUpdateResult.CANNOT_UPDATE;
		} else {
			update(pass);
		}
	}

	/**
	 * Visits the condition pass if needed, then the branch selected by the condition value recorded
	 * on the call. The condition is only re-evaluated when it is impacted; if its value changed,
	 * the update is not possible.
	 */
	@Override
	protected void doVisitIif(final ColoredDirectedAcyclicGraph<Pass, ?> graph, final PassManager.IIfPass pass) throws MdxException {
		final List<? extends Pass> children = graph.getChildren(pass);

		// Obtain information about the parts. We know that we have 3 parts.

		final IFunctionCall call = pass.getCall();
		// Argument 0 is the condition. Children are ordered as condition, true branch, false
		// branch.
		final IExpression condExpression = call.getArgs().get(0);

		// Execute (or verify the execution of) the condition part
		final Pass condPass = children.get(0);
		// A pass already visited through another parent is not evaluated twice.
		if (!isVisited(condPass)) {
			graph.accept(this, condPass);
			if (failedUpdate()) {
				return;
			}
		}
		IRTExpressionDependency dep = condExpression.accept(visitor);

		// This attribute holds the condition value from the previous evaluation. Without it the
		// taken branch is unknown, so no update is possible.
		Boolean condValue = (Boolean) call.getCallAttribute("*condition*", Boolean.class);
		if (condValue == null) {
			result = RTUpdateResult.CANNOT_UPDATE;
			return;
		} else {
			if (rtImpactCalculator.isRTImpacted(dep, currentHasValueModified())) {
				// The condition is evaluated in the context of its own pass.
				evaluator.getContext().setCurrentPassOrdinal(condPass.getIndex());
				Boolean condValueValue = evaluator.evaluateBoolean(condExpression);
				// A flipped condition would select the other branch, whose results the previous
				// evaluation did not use.
				if (!condValue.equals(condValueValue)) {
					result = RTUpdateResult.CANNOT_UPDATE;
					return;
				}
			}
		}

		// condValue is non-null here, so unboxing cannot throw.
		final Pass passToExecute = condValue ? children.get(1) : children.get(2);
		if (!isVisited(passToExecute)) {
			graph.accept(this, passToExecute);
			if (failedUpdate()) {
				return;
			}
		}

		// Execute (or verify the execution of) the current pass
		update(pass);
	}
}
