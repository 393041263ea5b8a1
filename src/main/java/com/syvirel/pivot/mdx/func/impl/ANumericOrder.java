/*
 * Orders tuples by a numeric value computed under each tuple, leaving the actual comparison of the
 * two numbers to subclasses. The evaluation context is snapshotted at construction. `beginSort`
 * pushes that snapshot and forces value execution, and `endSort` pops it. Calls must therefore run
 * `beginSort`, then any number of `compare`, then `endSort`, so the caller's context is restored.
 * Each comparison evaluates either the given expression or, when none is given, the current cell.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.pivot.mdx.ExecutionFlag;
import com.syvirel.pivot.mdx.IContextBase;
import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.IOrder;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.statement.IExpression;

/**
 * Numeric order implementation
 * 
 *
 */
public abstract class ANumericOrder implements IOrder {

	/** The context at the beginning of the order */
	protected final IContextBase.IContextState context;
	/** Expression executor */
	protected final IExpressionEvaluator evaluator;
	/** The order expression */
	protected final IExpression expression;

	/**
	 * Constructor without an expression
	 * 
	 * @param evaluator
	 *            expression evaluator
	 */
	public ANumericOrder(IExpressionEvaluator evaluator) {
		this(evaluator, null);
	}
	
	/**
	 * Constructor with an expression
	 * @param evaluator expression evaluator
	 * @param expression optional expression
	 */
	public ANumericOrder(IExpressionEvaluator evaluator, IExpression expression) {
		super();
		this.evaluator = evaluator;
		// The snapshot captures the context at the moment the order is created, so sorting later
		// evaluates against that state rather than whatever is current then.
		this.context = ((IEvaluationContext) evaluator.getContext()).snapshot();
		this.expression = expression;
	}

	@Override
	public void beginSort() {
		IEvaluationContext eContext = (IEvaluationContext) evaluator.getContext();
		eContext.push(context);
		// Clearing the optimization flags and setting `VALUE_EXECUTION` makes the evaluations in
		// `compare` produce real values for each tuple.
		eContext.clearOptimizationExecutionFlags();
		eContext.set(ExecutionFlag.VALUE_EXECUTION, true);
	}

	@Override
	public void endSort() {
		((IEvaluationContext) evaluator.getContext()).pop();
	}

	@Override
	public int compare(ITuple o1, ITuple o2) {
		((IEvaluationContext) evaluator.getContext()).setMembersQuick(o1);
		Number val1 = null;
		try {
			if (expression != null) {
				// A non-numeric result raises `ClassCastException`, which is rethrown unchecked
				// because a comparator cannot throw `MdxException`. A null result passes the cast
				// and stays null.
				val1 = (Number)evaluator.evaluateValue(expression);
			} else {
				val1 = (Number)evaluator.evaluateCurrent();
			}
		} catch (MdxException e1) {
			throw new QuartetRuntimeException(e1);
		} catch (ClassCastException e1) {
			throw new QuartetRuntimeException(e1);
		}
		
		((IEvaluationContext) evaluator.getContext()).setMembersQuick(o2);
		Number val2 = null;
		try {
			if (expression != null) {
				val2 = (Number)evaluator.evaluateValue(expression);
			} else {
				val2 = (Number)evaluator.evaluateCurrent();
			}
		} catch (MdxException e1) {
			throw new QuartetRuntimeException();
		} catch (ClassCastException e1) {
			throw new QuartetRuntimeException(e1);
		}
		
		return compare(val1, val2);
	}

	/**
	 * Either value may be null when the evaluation yields null, so implementations must handle
	 * null operands.
	 */
	protected abstract int compare(Number val1, Number val2);
}
