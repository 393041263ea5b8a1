package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.pivot.mdx.ExecutionFlag;
import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.AllowRecyclingProcedure;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.ASingleOptionalArgFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Collection;

/**
 * <p>
 * This {@link IFunction} is the abstract parent class of functions working on
 * {@link ISet} of {@link Number} and returning another {@link Number},
 * performing some basic math functions on a set of values.
 * 
 */
public abstract class ABasicMathFunction extends AFunction {

	private static final long serialVersionUID = -298364258814283169L;

	/**
	 * <p>
	 * Constructor for function which registers a definition that will be used to
	 * plan and evaluate the function.
	 * <p>
	 * @param name
	 *            The name of the function.
	 */
	public ABasicMathFunction(final String name) {
		super(name);
		// Each subclass is served by exactly one definition that carries its own name.
		registerDefinition(new FunctionDefinition(name));
	}

	/**
	 * To implement to return a {@link BasicMathProcedure}. This object will be
	 * used to perform the math operations of the function on the value of each
	 * tuple.
	 */
	protected abstract BasicMathProcedure createProcedure(
			IExpressionEvaluator evaluator, IExpression toEval)
					throws MdxException;

	/**
	 * Base class for the functions only differentiated by the
	 * {@link BasicMathProcedure} they generate.
	 * <p>
	 */
	protected class FunctionDefinition extends
	ASingleOptionalArgFunctionDefinition {

		/**
		 * <p>
		 * Constructor
		 * <p>
		 * @param name
		 *            The name of the function.
		 */
		public FunctionDefinition(final String name) {
			// Returns a number; the first argument is a set, and the second, an optional value
			// expression, is applied to each tuple.
			super(name, FunctionCategory.Statistical, Syntax.Function,
					Type.NUMERIC, Type.SET, Type.VALUE);
		}

		/**
		 * Planning
		 */
		@Override
		public Collection<?> plan(final IFunctionCall call, final IExpressionPlanner executor)
				throws MdxException {
			final Collection<ISet> setsToAvg = executor.planSet(getFirstArg(call));

			for (final ISet setToAvg : setsToAvg) {
				// With a second argument, that expression is planned for each tuple; otherwise the
				// current value at each tuple is planned.
				if (call.getArgs().size() > 1) {
					FunctionUtil.planEvaluateValueForEach(executor, setToAvg, getSecondArg(call));
				} else {
					FunctionUtil.planEvaluateCurrentForEach(executor, setToAvg);
				}
			}
			// Planning only registers the needed values; the returned collection holds a single
			// null.
			return FunctionUtil.NULL_SINGLETON_COLLEC;
		}

		/**
		 * Evaluation
		 */
		@Override
		public Double evaluate(final IFunctionCall call, final IExpressionEvaluator evaluator)
				throws MdxException {

			final IEvaluationContext context = (IEvaluationContext) evaluator.getContext();
			// Push and pop keep the flags set here from leaking to the caller; pop runs in
			// finally, so this holds even when evaluation throws.
			context.push();
			try {
				// Ordering is not taken into account
				context.set(ExecutionFlag.ORDERED, false);
				// The set is evaluated without non-empty or distinct filtering.
				context.set(ExecutionFlag.NON_EMPTY, false);
				context.set(ExecutionFlag.DISTINCT, false);

				final ISet set = evaluator.evaluateSet(getFirstArg(call));

				// Set after the set is evaluated, so it affects only the per-tuple values.
				context.set(ExecutionFlag.VALUE_EXECUTION, true);
				final BasicMathProcedure proc = createProcedure(evaluator, call.getArgs().size() > 1 ? getSecondArg(call) : null);
				set.forEachTuple(proc, false);
				return proc.getValue();
			} finally {
				context.pop();
			}
		}

		/**
		 * Dependency computation (nothing special)
		 */
		@Override
		public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
			R dep = (R) visitor.visitNthArg(call, 0);
			// With one argument, the value read at each tuple is the current cell value.
			if (call.getArgs().size() == 1) {
				// Value depends on the execution tuple
				return (R) visitor.evalAsValue(dep);
			}

			// Value also depends on the tuple defined by the other parameter
			dep = (R) visitor.joinedEvalAsValue(dep, visitor.visitNthArg(call, 1));
			return (R) visitor.toValue(dep);
		}
	}

	/**
	 * <p>
	 * Abstract class for the classes performing the math operations of the function
	 * <p>
	 */
	public static abstract class BasicMathProcedure extends AllowRecyclingProcedure<ITuple> {

		/**
		 * Expression evaluator
		 */
		protected final IExpressionEvaluator evaluator;

		/**
		 * Expression evaluated for each tuple
		 */
		protected final IExpression toEval;

		/**
		 * 
		 * Constructor
		 * 
		 * @param evaluator
		 *            Expression evaluator
		 * @param toEval
		 *            Expression evaluated for each tuple
		 */
		public BasicMathProcedure(final IExpressionEvaluator evaluator, final IExpression toEval) {
			this.evaluator = evaluator;
			this.toEval = toEval;
		}

		@Override
		public boolean execute(ITuple element) {
			((IEvaluationContext) evaluator.getContext()).setMembersQuick(element);
			try {
				if (null != toEval) {
					contribute(evaluator.evaluateValue(toEval));
				} else {
					contribute(evaluator.evaluateCurrent());
				}
				return true;
			} catch (MdxException e) {
				// execute cannot throw the checked MdxException, so it is wrapped in a runtime
				// exception.
				throw new QuartetRuntimeException(e);
			}
		}

		/**
		 * <p>
		 * Contributes a value to the function.
		 * NB: null and non numeric values are simply ignored
		 * <p>
		 * @param value
		 *            value to consider in the operation.
		 */
		public void contribute(final Object value) {
			// For example, the values 2, null, "x" and 4 contribute only 2 and 4.
			if ((value != null) && value instanceof Number) {
				contributeNonNullNumber((Number) value);
			}
		}

		/**
		 * To implement. Contribute a non null value to the function.
		 * 
		 * @param value
		 *            the value that should be taken into account to compute the
		 *            result of the function.
		 */
		public abstract void contributeNonNullNumber(final Number value);

		/**
		 * @return the value of the function
		 */
		public abstract Double getValue() throws MdxException;

	}

}
