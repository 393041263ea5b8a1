package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.pivot.mdx.ExecutionFlag;
import com.syvirel.pivot.mdx.IContextBase;
import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.IFilter;
import com.syvirel.pivot.mdx.eval.ITuple;

/**
 * {@link IFilter} implementation of the <code>NON EMPTY</code> function
 * 
 */
public class NonEmptyFilter implements IFilter {

  /** Snapshot of the evaluation context taken at construction. */
  protected final IContextBase.IContextState context;

  /** Expression evaluator used for value evaluation. */
  protected final IExpressionEvaluator evaluator;

  /**
   * Constructor.
   * 
   * @param evaluator Expression evaluator for the <code>NON EMPTY</code> expression to evaluate.
   */
  public NonEmptyFilter(IExpressionEvaluator evaluator) {
    this.evaluator = evaluator;
    // The context is captured once, here, so later changes to the evaluator's context never reach
    // check(); beginFilter() pushes this captured state back.
    context = ((IEvaluationContext)evaluator.getContext()).snapshot();
  }

  @Override
  public void beginFilter() {
    IEvaluationContext eContext = (IEvaluationContext)evaluator.getContext();
    // Must be paired with endFilter(), which pops this state; the optimization flags are cleared
    // and value execution forced so check() sees real cell values.
    eContext.push(context);
    eContext.clearOptimizationExecutionFlags();
    eContext.set(ExecutionFlag.VALUE_EXECUTION, true);
  }

  @Override
  public void endFilter() {
    // Reset the evaluation context to the one before beginFilter()
    ((IEvaluationContext)evaluator.getContext()).pop();
  }

  @Override
  public boolean check(ITuple tuple) {
    // Set the tuple members in the context
    ((IEvaluationContext)evaluator.getContext()).setMembersQuick(tuple);
    try {
      // Evaluate current member
      return evaluator.evaluateCurrent() != null;
    } catch (MdxException e1) {
      // check() declares no checked exception, so evaluation failures are rethrown unchecked.
      throw new QuartetRuntimeException(e1);
    }
  }
}
