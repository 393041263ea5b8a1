package com.syvirel.pivot.mdx.plan.impl;

import com.syvirel.pivot.mdx.ExecutionFlag;
import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.impl.SelectStatementEvaluator;
import com.syvirel.pivot.mdx.impl.SubSelectEvaluator;
import com.syvirel.pivot.mdx.impl.VisualTotalsVisitor;
import com.syvirel.pivot.mdx.realtime.impl.ADepthFirstVisitor;
import com.syvirel.pivot.mdx.result.impl.MdxCellSet;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.utils.impl.ColoredDirectedAcyclicGraph;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * This class executes a pass graph.
 * </p>
 * <p>
 * Once MDX evaluation is completed, the result cell set can be retrieved via
 * the {@link #getCellSet()} method.
 * </p>
 */
public class PassExecutor extends ADepthFirstVisitor{

	/** The final result */
	protected MdxCellSet cellset;
	
	/**
	 * Constructor
	 *
	 * @param evaluator current evaluator
	 */
	public PassExecutor(IExpressionEvaluator evaluator) {
		super(evaluator);
	}

	/**
	 * @return the cellset
	 */
	public MdxCellSet getCellSet() {
		return cellset;
	}
	
	@Override
	protected void process(PassManager.RegularPass pass) throws MdxException {
		pass.execute(evaluator);
	}
	
	@Override
	protected void process(final PassManager.SubSelectPass pass) throws MdxException {
		// The pass's own context is computed before the sub-select is evaluated. The computed axes
		// are stored on the pass before the context and default tuple are recomputed.
		pass.execute(evaluator);
		
		// Evaluate the sub select and store its axes in the pass
		final SubSelectEvaluator subSelEval = new SubSelectEvaluator(pass.getSelect(), evaluator);
		subSelEval.runStep();
		final ISet[] axes = subSelEval.getAxes();
		pass.setComputedAxes(axes);
		setContextAndRecomputeDefaultTuple(pass);
	}

	@Override
	protected void process(final PassManager.TopSelectPass pass) throws MdxException {
		final SelectStatementEvaluator producer = new SelectStatementEvaluator(
				pass.getSelect(),
                evaluator);
		producer.runStep();
		cellset = producer.getCellSet();
	}
	
	@Override
	protected void process(final PassManager.VTPass pass, Pass previous) throws MdxException {
		// Prepare evaluation context
		evaluator.getContext().setCurrentPassOrdinal(previous.getIndex());
		
		{
			// Push a new stack frame (specific from now on for VTs compute & setters)
			final IEvaluationContext context = evaluator.getContext();
			// From here on, a sliced frame is in force with optimization flags cleared and
			// INTERMEDIATE_PASS_COMPUTATION set. The finally block below pops it, so the caller's
			// frame comes back even when a VT expression throws.
			context.push(context.getSlicedContext());
			context.clearOptimizationExecutionFlags();
			context.set(ExecutionFlag.INTERMEDIATE_PASS_COMPUTATION, true);
			
			pass.clearAndAddContext(previous.getContext());
			
			{
				// Reset previous VTs in passes context
				final VisualTotalsContainer container = pass.getContext().get(VisualTotalsContainer.class);
				
				// An existing container is copied so visual totals from earlier passes carry over.
				// Otherwise a fresh one starts. Either way the pass context gets its own instance.
				final VisualTotalsContainer newContainer;
				if (null == container) {
					newContainer = new VisualTotalsContainer();
				} else {
					newContainer = new VisualTotalsContainer(container);
				}
				pass.getContext().put(VisualTotalsContainer.class, newContainer);
				
				try {
					// Compute VT expressions
					for (final IExpression vtExpression : pass.getVisualTotalExpressions()) {
						ISet set = null;
						// The visitor's result must be an ArrayList or null. A null or empty list
						// falls back to evaluating the whole expression as a set.
						ArrayList<ITuple> membersToGrant = (ArrayList<ITuple>)vtExpression.accept(new VisualTotalsVisitor());
						if(membersToGrant==null || membersToGrant.isEmpty()){
							set = evaluator.evaluateSet(vtExpression);
						} else {
							set = Sets.fromRandomAccessList(membersToGrant, false);
						}
						// Empty sets are never registered as visual totals.
						if (!Sets.isEmpty(set)) {
							newContainer.addVisualTotals(set);
						}
					}
				} finally {
					// Pop the intermediate stack frame
					context.pop();
				}
			}
		}
		
		// Compute the context for this pass
		pass.execute(evaluator);
	}
	
	@Override
	protected void doVisitIif(ColoredDirectedAcyclicGraph<Pass, ?> graph, PassManager.IIfPass pass) throws MdxException {
		// Pass 0 is always the condition, pass 1 the main flow, pass 2 the false
		final List<? extends Pass> children = graph.getChildren(pass);
		// The IIf pass must have exactly the condition, true and false passes as children 0, 1 and
		// 2. The condition pass is always visited before the condition is evaluated.
		final Pass condPass = children.get(0);
		if (!isVisited(condPass)) {
			graph.accept(this, condPass);
		}
		final Pass trueBranch = children.get(1);
		final Pass tmpFalse = children.get(2);
		
		final Boolean condValue; 
		final Pass branchToExecute;
		
		// Prepare evaluation context
		// Push a new stack frame (specific from now on for the condition)
		final IEvaluationContext context = evaluator.getContext();
		context.push(context.getSlicedContext());
		context.clearOptimizationExecutionFlags();
		context.set(ExecutionFlag.INTERMEDIATE_PASS_COMPUTATION, true);
		try {
			// The condition is evaluated at the condition pass's ordinal, inside the intermediate
			// frame.
			evaluator.getContext().setCurrentPassOrdinal(condPass.getIndex());
			// Compute the condition & store it as an attribute
			final IFunctionCall call = pass.getCall();
			final IExpression condExpression = (IExpression)call.getArgs().get(0);
			// Evaluate the condition
			condValue = evaluator.evaluateBoolean(condExpression);
			// Chose the right path branch
			if (condValue) {
				branchToExecute = trueBranch;
			} else {
				branchToExecute = tmpFalse;
			}
			// Set the condition as an attribute for eventual RT update evaluation
			call.setCallAttribute("*condition*", condValue);
		} finally {
			// Pop the intermediate stack frame
			context.pop();
		}

		// Only the chosen branch is visited, so the other branch stays unvisited by this executor.
		if (!isVisited(branchToExecute)) {
			graph.accept(this, branchToExecute);
		}
		
		// This pass takes its context from the branch that actually ran.
		pass.clearAndAddContext(branchToExecute.getContext());

		// Compute the context for this pass
		pass.execute(evaluator);
	}
	
}
