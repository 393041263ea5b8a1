/*
 * Computes the MDX linear regression functions that return a single number: intercept, slope,
 * variance and R2. The arguments are a set, a Y expression and an optional X expression. When X is
 * absent, `computeDependency` makes X depend on the set alone. `evaluate` sends the arguments
 * through `regression` into a `LinRegCoeffProcedure` run over the set. The resulting
 * `LinRegParameters` then pass through `postProcess`, and `toResult` picks one field from them.
 * The fitness subclasses override `postProcess` to run a second pass with `LinRegFitnessProcedure`
 * when the coefficients lack fitness data.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionExecutor;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.MdxRuntimeException;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Collection;

/**
 * Generic ActivePivot implementation of linear regression functions.
 * 
 *
 */
public abstract class ALinRegParametersFunction extends ALinRegFunction {

	private static final long serialVersionUID = 8950112724149495950L;

	/**
	 * Constructor.
	 * 
	 * @param name function name
	 */
	public ALinRegParametersFunction(final String name) {
		super(name, 2, Type.SET, Type.NUMERIC, Type.NUMERIC);
	}

	@Override
	public Collection<?> plan(final IFunctionCall call, final IExpressionPlanner planner) throws MdxException {
		// The lambda type cannot throw the checked `MdxException`, so planning errors are wrapped
		// in `MdxRuntimeException`. The lambda returns null because the planning result is not
		// used.
		regression(call, planner, (expExec, regSetExp, yExp, xExp) -> {
			try {
				plan(expExec, regSetExp, yExp, xExp);
			} catch (final MdxException e) {
				throw new MdxRuntimeException(e);
			}
			return null;
		});
		// Planning only plans the sub-expressions and produces no concrete value, so the
		// null-singleton collection is returned.
		return FunctionUtil.NULL_SINGLETON_COLLEC;
	}

	@Override
	public Object evaluate(final IFunctionCall call, final IExpressionEvaluator evaluator) throws MdxException {
		// There are two stages. The coefficients come first, then `postProcess`, which is a no-op
		// here but adds fitness data in `AFitnessLinRegFunction`.
		final LinRegParameters result = postProcess(call, evaluator, regression(call, evaluator,
				(eval, regSetExp, yExp, xExp) -> evaluate(eval, regSetExp, new LinRegCoeffProcedure(eval, yExp, xExp))));

		return toResult(result);
	}

	@Override
	public <T extends IExpressionDependency> T computeDependency(final IFunctionCall call,
			final IExpressionDependencyVisitor<T> visitor) throws MdxException {
		final T set = visitor.visitNthArg(call, 0);
		// Y is evaluated as a value for each tuple of the set, so its dependency is joined with
		// the set's dependency rather than taken alone.
		final T yDep = visitor.joinedEvalAsValue(set, visitor.visitNthArg(call, 1));

		// X is optional...
		final T xDep;
		if (call.getArgs().size() > 2) {
			xDep = visitor.joinedEvalAsValue(set, visitor.visitNthArg(call, 2));
		} else {
			// Only on set for X...
			xDep = visitor.evalAsValue(set);
		}

		// The function result depends on both Y and X, so their union is returned as a value
		// dependency.
		return visitor.toValue(visitor.union(yDep, xDep));
	}

	/**
	 * This is generic over the executor type, so `plan` can pass the planner and `evaluate` can
	 * pass the evaluator. Argument 2 becomes null when the call has only two arguments.
	 */
	protected <T extends IExpressionExecutor<?, ?>, RESULT> RESULT regression(final IFunctionCall call, final T evaluator,
			final IRegressionOperation<T, RESULT> fun) {
		return fun.regression(evaluator, call.getArgs().get(0), call.getArgs().get(1),
				call.getArgs().size() > 2 ? call.getArgs().get(2) : null);
	}

	protected LinRegParameters postProcess(final IFunctionCall call, final IExpressionEvaluator evaluator,
			final LinRegParameters currentParameters) {
		// By default the coefficient result is returned unchanged, with no second pass over the
		// set.
		return currentParameters;
	}

	/**
	 * Each concrete function selects which field of the shared regression result it returns.
	 */
	protected abstract double toResult(LinRegParameters result);

	/**
	 * Internal interface
	 * 
	 *
	 * @param <T> Type of evaluator
	 */
	@FunctionalInterface
	protected interface IRegressionOperation<T extends IExpressionExecutor<?, ?>, RESULT> {

		/**
		 * Evaluates
		 *
		 * @param evaluator Evaluator
		 * @param regSetExp Set expression
		 * @param yExp Y regression expression
		 * @param xExp X regression expression
		 * @return Result
		 */
		RESULT regression(T evaluator, IExpression regSetExp, IExpression yExp, IExpression xExp);
	}

	/**
	 * {@code LinRegIntercept} function implementation.
	 * 
	 *
	 */
	public static class LinRegInterceptFunction extends ALinRegParametersFunction {

		private static final long serialVersionUID = -5943048019084990671L;

		/**
		 * Constructor.
		 */
		public LinRegInterceptFunction() {
			super("LinRegIntercept");
		}

		@Override
		protected double toResult(final LinRegParameters result) {
			return result.alpha;
		}

	}

	/**
	 * {@code LinRegSlope} function implementation.
	 * 
	 *
	 */
	public static class LinRegSlopeFunction extends ALinRegParametersFunction {

		private static final long serialVersionUID = 6958358031836662961L;

		/**
		 * Constructor.
		 */
		public LinRegSlopeFunction() {
			super("LinRegSlope");
		}

		@Override
		protected double toResult(final LinRegParameters result) {
			return result.beta;
		}

	}

	/**
	 * Uses the same computation as the {@link ALinRegParametersFunction}, but in some cases information about the fitness of
	 * the regression is required.
	 * 
	 *
	 */
	protected static abstract class AFitnessLinRegFunction extends ALinRegParametersFunction {

		private static final long serialVersionUID = -3012639984853389959L;

		/**
		 * Constructor.
		 * 
		 * @param name function name
		 */
		public AFitnessLinRegFunction(final String name) {
			super(name);
		}

		@Override
		protected LinRegParameters postProcess(final IFunctionCall call, final IExpressionEvaluator evaluator, final LinRegParameters result) {
			// We might already have the information
			if (result.hasFitnessData()) {
				return result;
			}

			// The second pass re-reads the same set, Y and X, and hands the first-pass
			// coefficients to `LinRegFitnessProcedure` so it can measure the fit against them.
			return regression(call, evaluator, (eval, regSetExp, yExp, xExp) -> evaluate(eval, regSetExp, new LinRegFitnessProcedure(result, evaluator, yExp, xExp)));
		}
	}

	/**
	 * {@code LinRegVariance} function implementation.
	 * 
	 *
	 */
	public static class LinRegVarianceFunction extends AFitnessLinRegFunction {

		private static final long serialVersionUID = -2340093403369039035L;

		/**
		 * Constructor.
		 */
		public LinRegVarianceFunction() {
			super("LinRegVariance");
		}

		@Override
		protected double toResult(final LinRegParameters result) {
			// `LinRegVariance` returns the mean squared error, which only exists after the fitness
			// pass.
			return result.meanSquaredError;
		}

	}

	/**
	 * {@code LinRegR2} function implementation.
	 * 
	 *
	 */
	public static class LinRegR2Function extends AFitnessLinRegFunction {

		private static final long serialVersionUID = 8147805752042002404L;

		/**
		 * Constructor.
		 */
		public LinRegR2Function() {
			super("LinRegR2");
		}

		@Override
		protected double toResult(final LinRegParameters result) {
			// `LinRegR2` also depends on the fitness pass, because R2 is not available from the
			// coefficients alone.
			return result.R2;
		}

	}

}
