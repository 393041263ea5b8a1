package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.biz.pivot.context.impl.NonVisualSubCube;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.query.IContinuousQueryUpdateWithBranches;
import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.query.IContinuousQuery;
import com.syvirel.pivot.mdx.ExecutionFlag;
import com.syvirel.pivot.mdx.IContextExpressionDependency;
import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExecutionContext;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IMdxAddon;
import com.syvirel.pivot.mdx.IPlanContext;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.MdxRuntimeException;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.AllowRecyclingProcedure;
import com.syvirel.pivot.mdx.eval.impl.Tuple;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.AOptionalArgumentsInSerieFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.impl.ContextExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.realtime.IMdxRegistrationDecorator;
import com.syvirel.pivot.mdx.realtime.impl.MdxContinuousQueryListener;
import com.syvirel.pivot.mdx.realtime.impl.MdxRegistration;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.DoubleConsumer;

/**
 * Implementation of two regression related MDX functions:
 * <ol>
 * <li> The basic {@link LinRegCoeff} which computes the regression parameters</li>
 * <li> {@link LinRegFitness} which computes the fitness estimators </li>
 * </ol>
 * <p>
 * Both MDX functions rely on the same caching mechanism in order to avoid needless computations of
 * the coefficients.
 * <ol>
 * <li> The cache is stored inside the {@link IExecutionContext}</li>
 * <li>In this cache, each computed regression parameters is stored under the key resulting from the
 * combination of multiple aspects. <br>
 * Practically, this encapsulation is systematically done with a {@link LinRegKey} class
 * </li>
 * </ol>
 * 
 */
public abstract class ALinRegFunction extends AFunction {
	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 1L;
	
	public ALinRegFunction(String name, int nonOptionalArgs, Type... argTypes) {
		super(name);
		registerDefinition(new LinRegFunctionDefinition(name, nonOptionalArgs, argTypes));
	}
	
	/**
	 * {@link IFunctionDefinition} for all the Linear Regression functions. <br>
	 * The shared implementation is to
	 * <ol>
	 * <li> Create a new regression cache before each plan</li>
	 * <li> Use the set as computed by the set expression as a masking of the regression.
	 * <li> If only the Y expression is given, then all the tuples of interest are the current
	 * tuples in the set, </li>
	 * <li> If only the X and Y expressions are given, then all the tuples of interests are
	 * computed by evaluating the set expression.</li>
	 * </ol>
	 * 
	 */
	protected class LinRegFunctionDefinition extends AOptionalArgumentsInSerieFunctionDefinition {
		
		/**
		 * Constructor.
		 * 
		 * @param name The function name shared by all the functions.
		 * @param nonOptionalArgs Number of non optional parameters
		 * @param argTypes the types of the arguments
		 */
		protected LinRegFunctionDefinition(String name, int nonOptionalArgs, Type... argTypes) {
			super(name, FunctionCategory.Statistical, Syntax.Function, Type.NUMERIC,
					nonOptionalArgs, argTypes);
		}
		
		
		@Override
		public Collection<?> plan(IFunctionCall call, IExpressionPlanner planner)
				throws MdxException {
			// Each planning of a call registers a new cache, so regressions are only shared within
			// one planning.
			ALinRegFunction.createLinRegCache((IPlanContext) planner.getContext());
			return ALinRegFunction.this.plan(call, planner);
		}


		@Override
		public Object evaluate(IFunctionCall call, IExpressionEvaluator evaluator)
				throws MdxException {
			return ALinRegFunction.this.evaluate(call, evaluator);
		}


		@Override
		public <R extends IExpressionDependency> R computeDependency(IFunctionCall call,
				IExpressionDependencyVisitor<R> visitor) throws MdxException {
			return ALinRegFunction.this.computeDependency(call, visitor);
		}
	}
	
	/**
	 * Plans the series that will be evaluated by the regression functions.
	 * 
	 */
	protected void plan(IExpressionPlanner planner, IExpression regSetExp, IExpression yExp,
			IExpression xExp) throws MdxException {
		Collection<ISet> regressionSets = planner.planSet(regSetExp);
		for (ISet regSet : regressionSets) {
			// We always want the values for Y expression
			FunctionUtil.planEvaluateValueForEach(planner, regSet, yExp);
			
			// We want the values for X expression, or default to the current values inside
			// the set
			if (xExp != null) {
				// The values planned here must match what ALinRegProcedure.execute evaluates for
				// each tuple: the Y value always, then either the X value or the current value.
				FunctionUtil.planEvaluateValueForEach(planner, regSet, xExp);
			} else {
				FunctionUtil.planEvaluateCurrentForEach(planner, regSet);
			}
		}
	}
	
	/**
	 * Evaluates the series that will be evaluated by the regression functions, using the cache
	 * of the evaluation context.
	 * 
	 */
	protected LinRegParameters evaluate(IExpressionEvaluator evaluator, IExpression regSetExp,
			ALinRegProcedure procedure) {
		
		// Push before touching flags so the flag changes and the member changes made by the
		// procedure during iteration are undone by the pop in the finally block, even when
		// evaluation throws.
		IEvaluationContext context = (IEvaluationContext) evaluator.getContext();
		context.push();
		LinRegParameters parameters;
		
		try {
			
			// The set is only iterated to accumulate sums, so order is irrelevant and empty tuples
			// must not be dropped. A tuple whose Y or X is not a number is skipped by the
			// procedure, not by the set.
			context.set(ExecutionFlag.ORDERED, false);
			context.set(ExecutionFlag.NON_EMPTY, false);
			context.set(ExecutionFlag.VALUE_EXECUTION, true);
			
			try {
				// The key is built inside the pushed context, after the flags are set, but before
				// any member is changed by iteration. It therefore captures the caller's tuple and
				// sub-cubes.
				LinRegKey key =
						new LinRegKey(context, regSetExp, procedure.yExpression,
								procedure.xExpression);
				// ConcurrentHashMap.compute runs the whole set evaluation while holding the
				// entry's bin. The evaluation must not update any other mapping of this same
				// cache, such as through a nested regression. If the remapping returns null, the
				// entry is removed rather than stored.
				parameters =
						getLinRegCache(context).compute(key, (ignored, prevValue) -> {
							return computeLinRegParameters(evaluator, regSetExp, prevValue,
									procedure);
						});
			} catch (MdxException e) {
				// Checked MdxException cannot escape the remapping lambda, so it is rethrown
				// unchecked.
				throw new MdxRuntimeException(e);
			}
		} finally {
			context.pop();
		}
		
		return parameters;
	}
	
	/**
	 * Computes the regression parameters for the input set expression and regression procedure
	 * 
	 * @param evaluator the evaluator used to evaluate the set
	 * @param regSetExp the set on which the regression will be computed
	 * @param previous the previous value that might contains some information that does not require
	 * to reiterate over all the tuples. <code>null</code> if no information was computed yet.
	 * @param procedure the implementation specific regression related code
	 * @return the result of the regression
	 */
	protected LinRegParameters computeLinRegParameters(IExpressionEvaluator evaluator,
			IExpression regSetExp, LinRegParameters previous, ALinRegProcedure procedure) {
		
		// This short-circuits a second pass over the set. With coefficients, any cached value is
		// reused. With fitness, a cached value is reused once it already holds R2 and the mean
		// squared error.
		if (!procedure.canAddInformation(previous)) {
			return previous;
		}
		
		try {
			ISet set = evaluator.evaluateSet(regSetExp);
			// Each call uses a fresh procedure whose sums start at zero, so its result reflects
			// only this iteration.
			set.forEachTuple(procedure, false);
			return procedure.getResult();
		} catch (MdxException e) {
			throw new MdxRuntimeException(e);
		}
	}
	/**
	 * Retrieves the cache from the {@link IExecutionContext}
	 * 
	 * @return the regression cache associated with the execution context.
	 */
	protected static ILinRegCache getLinRegCache(IExecutionContext execContext) {
		return (ILinRegCache) execContext.getAddon(LinRegCacheDecorator.PLUGIN_KEY,
				LinRegCache.class);
	}
	
	/**
	 * Creates the cache in the {@link IExecutionContext}
	 */
	protected static void createLinRegCache(IPlanContext execContext) {
		execContext.registerAddon(LinRegCacheDecorator.PLUGIN_KEY, new LinRegCache());
	}

	protected abstract Collection<?> plan(IFunctionCall call, IExpressionPlanner planner)
			throws MdxException;

	protected abstract Object evaluate(IFunctionCall call, IExpressionEvaluator evaluator)
			throws MdxException;

	protected abstract <R extends IExpressionDependency> R computeDependency(IFunctionCall call,
			IExpressionDependencyVisitor<R> visitor) throws MdxException;

	/**
	 * Specialization of the super class that computes the result in function of the x, y expression
	 * and cached collection
	 */
	protected static class LinRegCoeffProcedure extends ALinRegProcedure {
		protected double XiXiSum = 0.0;
		protected double XiYiSum = 0.0;
		protected double XiSum = 0.0;
		protected double YiSum = 0.0;
		protected double lastY = 0.0;
		protected int count = 0;
		
		protected LinRegCoeffProcedure(IExpressionEvaluator evaluator, IExpression yExpression,
				IExpression xExpression) {
			super(evaluator, yExpression, xExpression);
		}
		
		/**
		 * Stores the Y value of the current tuple to be able to multiply it with the X value in
		 * {@link #consumeX(double)}
		 * 
		 * @param y
		 */
		@Override
		protected void consumeY(double y) {
			lastY = y;
		}

		/**
		 * Updates the internal sums with the potential new tuple parameters \(X_i\) and \(Y_i\)
		 * keeping in mind that the currently stored {@link #lastY} is the corresponding \(Y_i\).
		 * 
		 * @param x
		 */
		@Override
		protected void consumeX(double x) {
			XiXiSum += x * x;
			// This relies on execute calling consumeY before consumeX for the same tuple. A tuple
			// whose Y was numeric but whose X was not leaves lastY set without being counted, and
			// the next numeric Y overwrites it.
			XiYiSum += x * lastY;
			XiSum += x;
			YiSum += lastY;
			count++;
		}

		/**
		 * Using the current sums the coefficients can be computed with
		 * 
		 * <pre>
		 * 
		 * \beta = \frac{\sum_{i=1}^{N} X_i Y_i - \bar{Y} \sum_{i=1}^{N} X_i}{\sum_{i=1}^{N} X_i^2 - \bar{X}\sum_{i=1}^{N} X_i}
		 * \newline
		 * \alpha = \bar{Y} - \beta \bar{X}
		 * 
		 * </pre>
		 * 
		 * with <code>$\bar{X}, \bar{Y}$</code> respectively the averages of Xi and Yi
		 */
		protected LinRegParameters getResult() {
			final double XiAvg = XiSum / count;
			final double YiAvg = YiSum / count;
			// This is the least-squares slope, written with sums only so that a single pass is
			// enough. For points (1,2), (2,4) and (3,6): XiSum=6, YiSum=12, XiXiSum=14,
			// XiYiSum=28, count=3, so XiAvg=2 and YiAvg=4. That gives beta=(28-24)/(14-12)=2 and
			// alpha=4-2*2=0. With no numeric pair, count is 0 and every value is NaN. When all X
			// are equal, the denominator is 0 and beta is NaN or infinite.
			final double beta = (XiYiSum - YiSum * XiAvg) / (XiXiSum - XiSum * XiAvg);
			final double alpha = YiAvg - beta * XiAvg;
			return new LinRegParameters(alpha, beta, XiAvg, YiAvg);
		}
		
		/**
		 * Expected <code>result == null</code>.
		 */
		protected boolean canAddInformation(LinRegParameters result) {
			// Coefficients never change once computed for a key, so any cached value is final.
			return result == null;
		}
	}
	
	/**
	 * This cache is a simple wrapper around a concurrent hashmap in such a way that it automatic
	 * cleaning can be performed by the {@link LinRegCacheDecorator}
	 */
	public static class LinRegCache extends ConcurrentHashMap<LinRegKey, LinRegParameters>
			implements ILinRegCache {
		/**
		 * Serial version UID
		 */
		private static final long serialVersionUID = 1L;
		
		public LinRegCache() {
			// The initial capacity is 1 because a query typically holds few distinct regression
			// keys.
			super(1);
		}
		
		/**
		 * Implementation of {@link IMdxAddon} interface.
		 * 
		 * @see com.syvirel.pivot.mdx.IMdxAddon#getDecoratorPluginKey()
		 */
		public String getDecoratorPluginKey() {
			// This must be the same key the decorator is registered under, so that the decorator
			// clearing the cache is found from the addon.
			return LinRegCacheDecorator.PLUGIN_KEY;
		}
	}
	
	/**
	 * Encapsulation of the key that makes a result of a linear regression unique
	 * <ul>
	 * <li>The contextual {@link ITuple} in which the regression is done</li>
	 * <li>The X and Y expressions used for the regression</li>
	 * <li>The regression set expression that was used to compute the observations</li>
	 * </ul>
	 */
	protected static class LinRegKey {
		
		protected final IExpression xExpression;
		
		protected final IExpression yExpression;
		
		/**
		 * Potential {@link IFunctionCall} to compute the regression set
		 */
		protected final IExpression regSetExpression;
		
		/**
		 * Sub-tuple of the dimensions understood by the regression set expression
		 */
		protected final ITuple currentTuple;

		/**
		 * The current subCubes
		 */
		protected final ISubCubeProperties currentSubCubes;

		/**
		 * The non-visualized sub-cubes (can be <code>null</code>)
		 */
		protected final NonVisualSubCube currentNonVisualSubCubes;
		
		protected LinRegKey(IEvaluationContext evaluationContext, IExpression regSetExpression,
				IExpression yExpression, IExpression xExpression) throws MdxException {
			this.regSetExpression = regSetExpression;
			this.xExpression = xExpression;
			this.yExpression = yExpression;
			// Only members on hierarchies the set expression does not produce are kept. Contexts
			// that differ just on produced hierarchies therefore share one cached regression.
			this.currentTuple = reduceCurrentTuple(evaluationContext, regSetExpression);

			// Sub-cubes are part of the key so that results computed under one restriction are not
			// served under another.
			this.currentSubCubes = evaluationContext.getPivotContext().get(ISubCubeProperties.class);
			this.currentNonVisualSubCubes =
					(NonVisualSubCube) evaluationContext.getPivotContext().get(NonVisualSubCube.class);

		}
		
		protected ITuple reduceCurrentTuple(IEvaluationContext evaluationContext,
				IExpression setFunctionCall) throws MdxException {
			int hierarchyCount = evaluationContext.getCube().getHierarchyCount();
			LinRegDependencyVisitor visitor = new LinRegDependencyVisitor(hierarchyCount);
			IContextExpressionDependency contextExpressionDependency = setFunctionCall.accept(visitor);

			
			int[] producedHierarchies;
			// When some produced hierarchy is unknown, nothing is dropped. The key then keeps
			// every member, which only costs cache sharing.
			if (visitor.canTrustResult()) {
				producedHierarchies = contextExpressionDependency.getProducedHierarchies();
			} else {
				// As long as the dependency is empty, a non-specific could be safe enough
				producedHierarchies = new int[0];
			}

			// This assumes producedHierarchies is strictly ascending, distinct and within the
			// range 0 to hierarchyCount-1. Otherwise a produced index is skipped by the loop and
			// members overflows. For example, with hierarchyCount=4 and produced [1,3], members
			// holds the members of hierarchies 0 and 2.
			IMdxMember[] members = new IMdxMember[hierarchyCount - producedHierarchies.length];

			ITuple currentTuple = evaluationContext.getTuple();
			int newTupleHierId = 0, producedHierId = 0;
			for (int hierId = 0; hierId < hierarchyCount; hierId++) {
				if (producedHierId < producedHierarchies.length
						&& hierId == producedHierarchies[producedHierId]) {
					// We jump over the produced hierarchies
					producedHierId++;
				} else {
					// We copy the used members
					members[newTupleHierId] =  currentTuple.getMember(hierId);
					newTupleHierId++;					
				}
			}

			return new Tuple(members);
		}
		
		@Override
		public int hashCode() {
			// Hashes exactly the six fields that equals compares, keeping the two consistent. A
			// null X expression, meaning X was omitted, hashes to 0.
			final int prime = 31;
			int result = 1;
			result =
					prime * result
							+ ((currentNonVisualSubCubes == null) ? 0 : currentNonVisualSubCubes.hashCode());
			result =
					prime * result + ((currentSubCubes == null) ? 0 : currentSubCubes.hashCode());
			result = prime * result + ((currentTuple == null) ? 0 : currentTuple.hashCode());
			result =
					prime * result + ((regSetExpression == null) ? 0 : regSetExpression.hashCode());
			result = prime * result + ((xExpression == null) ? 0 : xExpression.hashCode());
			result = prime * result + ((yExpression == null) ? 0 : yExpression.hashCode());
			return result;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			LinRegKey other = (LinRegKey) obj;
			if (currentNonVisualSubCubes == null) {
				if (other.currentNonVisualSubCubes != null)
					return false;
			} else if (!currentNonVisualSubCubes.equals(other.currentNonVisualSubCubes))
				return false;
			if (currentSubCubes == null) {
				if (other.currentSubCubes != null)
					return false;
			} else if (!currentSubCubes.equals(other.currentSubCubes))
				return false;
			if (currentTuple == null) {
				if (other.currentTuple != null)
					return false;
			} else if (!currentTuple.equals(other.currentTuple))
				return false;
			if (regSetExpression == null) {
				if (other.regSetExpression != null)
					return false;
			} else if (!regSetExpression.equals(other.regSetExpression))
				return false;
			if (xExpression == null) {
				if (other.xExpression != null)
					return false;
			} else if (!xExpression.equals(other.xExpression))
				return false;
			if (yExpression == null) {
				if (other.yExpression != null)
					return false;
			} else if (!yExpression.equals(other.yExpression))
				return false;
			return true;
		}
		
		@Override
		public String toString() {
			return "LinRegKey [xExpression=" + xExpression + ", yExpression=" + yExpression
					+ ", setFunctionCall=" + regSetExpression + ", currentTuple=" + currentTuple
					+ ", currentSubCubes=" + currentSubCubes + ", currentNonVisualSubCubes="
					+ currentNonVisualSubCubes + "]";
		}
		
	}

	/**
	 * Encapsulation of the coefficient that defines the relation between geometrical and
	 * probabilistic variables (see
	 * <a href="http://en.wikipedia.org/wiki/Simple_linear_regression">wikipedia article on simple
	 * linear regression</a>).
	 */
	protected static class LinRegParameters {
		
		/**
		 * The Y-axis intercept of the regression line.
		 */
		protected final double alpha;
		
		/**
		 * The slope of the regression line.
		 */
		protected final double beta;

		/**
		 * The <a href="http://en.wikipedia.org/wiki/Coefficient_of_determination">general R2
		 * approximation</a>, <code>-1</code> if not computed.
		 */
		protected final double R2;

		/**
		 * The mean squared error of the regression, <code>-1</code> if not computed.
		 */
		protected final double meanSquaredError;
		
		/**
		 * \frac{1}{N} \sum_{i=1}^{N} X_i
		 */
		protected final double XiAvg;
		
		/**
		 * \frac{1}{N} \sum_{i=1}^{N} Y_i
		 */
		protected final double YiAvg;
		
		protected LinRegParameters(double alpha, double beta, double XiAvg, double YiAvg) {
			// A value of -1 for R2 and meanSquaredError means fitness has not been computed yet.
			// hasFitnessData tests exactly that value.
			this(alpha, beta, XiAvg, YiAvg, -1.0, -1.0);
		}
		
		protected LinRegParameters(LinRegParameters result, double R2, double meanSquaredError) {
			this(result.alpha, result.beta, result.XiAvg, result.YiAvg, R2, meanSquaredError);
			// A fitness copy may only be built from a result without fitness data. Otherwise the
			// cached coefficients would be overwritten by a redundant pass.
			assert result.R2 == -1.0 && result.meanSquaredError == -1.0 : "We should never recalculate a result that has all the necessary infos.";
		}

		private LinRegParameters(double alpha, double beta, double XiAvg, double YiAvg, double R2, double meanSquaredError) {
			this.alpha = alpha;
			this.beta = beta;
			this.XiAvg = XiAvg;
			this.YiAvg = YiAvg;
			this.R2 = R2;
			this.meanSquaredError = meanSquaredError;
		}
		
		/**
		 * Using the internal parameters
		 * 
		 * @param x
		 * @return \alpha + X \cdot \beta the estimated y value as given by the regression
		 */
		protected double estimateY(double x) {
			return x * beta + alpha;
		}	
		
		protected boolean hasFitnessData() {
			// Both fitness values must differ from -1 to count as present.
			return R2 != -1.0 && meanSquaredError != -1.0;
		}

		@Override
		public String toString() {
			return "RegResult [alpha=" + alpha + ", beta=" + beta + ", XiAvg=" + XiAvg
					+ ", YiAvg=" + YiAvg + ", R2=" + R2 + ", meanSquaredError=" + meanSquaredError + "]";
		}
	}

	
	
	/**
	 * Abstract procedure to extract a score from a series identified by an x and y expression
	 */
	protected static abstract class ALinRegProcedure extends AllowRecyclingProcedure<ITuple> {
		protected final IExpressionEvaluator evaluator;
		
		protected final IExpression yExpression;
		
		protected final IExpression xExpression;
		
		protected ALinRegProcedure(IExpressionEvaluator evaluator, IExpression yExpression,
				IExpression xExpression) {
			this.evaluator = evaluator;
			this.yExpression = yExpression;
			this.xExpression = xExpression;
		}
		
		/**
		 * Non-numeric values, including null, are silently ignored. The return value tells the
		 * caller whether the consumer ran.
		 */
		protected static boolean applyIfNumber(Object value, DoubleConsumer consumer) {
			if (value instanceof Number) {
				consumer.accept(((Number) value).doubleValue());
				return true;
			} else {
				return false;
			}
		}
		
		/**
		 * Evaluates the value corresponding to the Y and X expression
		 */
		public boolean execute(ITuple element) {
			try {
				((IEvaluationContext) evaluator.getContext()).setMembersQuick(element);
				
				// X is only read when Y is numeric, so a tuple counts only when both values are
				// numbers.
				if (applyIfNumber(evaluator.evaluateValue(yExpression), this::consumeY)) {
					if (null != xExpression) {
						applyIfNumber(evaluator.evaluateValue(xExpression), this::consumeX);
					} else {
						// With no X expression, the tuple's current value is used as X. This must
						// stay aligned with the planEvaluateCurrentForEach branch in plan.
						applyIfNumber(evaluator.evaluateCurrent(), this::consumeX);
					}
				}
				return true;
			} catch (MdxException e) {
				throw new MdxRuntimeException(e);
			}
		}
		
		protected abstract void consumeY(double y);
		
		protected abstract void consumeX(double x);
		
		protected abstract LinRegParameters getResult();
		
		/**
		 * @return <code>true</code> if information can be added to the given <code>result</code>,
		 * <code>false</code> if no information is needed its potential calculation can be skipped.
		 */
		protected abstract boolean canAddInformation(LinRegParameters result);
	}
	
	/**
	 * Cache of the regression parameters, stored as an {@link IMdxAddon}.
	 * 
	 */
	protected static interface ILinRegCache extends ConcurrentMap<LinRegKey, LinRegParameters>, IMdxAddon {
	}
	
	/**
	 * MDX registration decorator that automatically cleans the {@link ILinRegCache} of the
	 * {@link IExecutionContext} it was created with.
	 * 
	 */
	@QuartetExtendedPluginValue(key = LinRegCacheDecorator.PLUGIN_KEY, intf = IMdxRegistrationDecorator.class)
	protected static class LinRegCacheDecorator implements IMdxRegistrationDecorator {
		/**
		 * Serial version UID
		 */
		private static final long serialVersionUID = 1L;
		
		protected static final String PLUGIN_KEY = "LIN_REG";
		
		/**
		 * Cache inside the execution context
		 */
		protected final ILinRegCache cache;
		
		public LinRegCacheDecorator(MdxContinuousQueryListener underlying,
				MdxRegistration mdxRegistration, String mdx, IExecutionContext context,
				Set<String> branchRestrictions) {
			// The decorator holds the cache of the context it was created with, so clearing
			// affects only that query's regressions.
			this.cache = (ILinRegCache) ALinRegFunction.getLinRegCache(context);
		}
		
		public String getType() {
			return PLUGIN_KEY;
		}
		
		/**
		 * Implementation of {@link IMdxRegistrationDecorator} interface. <br>
		 * Just clear the cache.
		 */
		@Override
		public void postRegistration(
				IContinuousQuery<? extends int[], ? extends IContinuousQueryUpdateWithBranches<int[]>> continuousQuery) {
			// Clear cache when the regression is registered
			this.cache.clear();
		}
		
		/**
		 * Implementation of {@link IMdxRegistrationDecorator} interface.<br>
		 * Just clear the cache.
		 */
		@Override
		public void postDeregistration(
				IContinuousQuery<? extends int[], ? extends IContinuousQueryUpdateWithBranches<int[]>> continuousQuery) {
			// Clear cache when the regression is de-registered
			this.cache.clear();
		}
		
		/**
		 * Implementation of {@link IMdxRegistrationDecorator} interface. <br>
		 * Just clear the cache.
		 */
		@Override
		public void preViewUpdated(IContinuousQueryUpdateWithBranches<int[]> update) {
			// Clear cache when the cube is updated
			this.cache.clear();
		}
		
		/**
		 * Implementation of {@link IMdxRegistrationDecorator} interface. <br>
		 * Just clear the cache.
		 */
		@Override
		public void postViewUpdated(IContinuousQueryUpdateWithBranches<int[]> update) {
			// Clear cache after the cube is updated
			this.cache.clear();
		}
	}

	/**
	 * Computes the fitness of a linear regression determined by {@link #existingRegression}
	 */
	protected static class LinRegFitnessProcedure extends ALinRegProcedure {
		
		protected final LinRegParameters existingRegression;
		
		protected double squaredError = 0.0;
		protected double squaredDiffToMeanY = 0.0;
		protected double lastY = 0.0;
		protected long count = 0;
		
		protected LinRegFitnessProcedure(LinRegParameters existingRegression,
				IExpressionEvaluator evaluator, IExpression yExpression, IExpression xExpression) {
			super(evaluator, yExpression, xExpression);
			this.existingRegression = existingRegression;
			// A fitness pass needs coefficients already computed under the same key.
			// canAddInformation asserts a cached result exists before this procedure is used.
			assert !existingRegression.hasFitnessData() : "There is no point in recomputing a regression " + existingRegression;
		}
		
		/**
		 * Stores the Y value of the current tuple to be used in {@link #consumeX(double)}
		 * 
		 * @param y
		 */
		@Override
		protected void consumeY(double y) {
			lastY = y;
		}

		/**
		 * Uses the existing regression to compute the squaredError of the estimation and the
		 * squaredDiffToMeanY of the stored Y value
		 * 
		 * @param x
		 */
		@Override
		protected void consumeX(double x) {
			// The deviation is measured from the Y average stored with the coefficients, not from
			// the Y values seen in this pass.
			final double diffToMean = lastY - existingRegression.YiAvg;
			squaredDiffToMeanY += diffToMean * diffToMean;

			final double error = lastY - existingRegression.estimateY(x);
			squaredError += error * error;
			count++;
		}

		/**
		 * Using
		 * 
		 * <pre>
		 * R2 = 1 - \frac{squaredError}{squaredDiffToMeanY} 
		 * 
		 * meanSquaredError = \frac{squaredError}{N - 2}
		 * </pre>
		 */
		protected LinRegParameters getResult() {
			// With a perfect fit, squaredError is 0 and R2 is 1. When all Y are equal,
			// squaredDiffToMeanY is 0 and R2 becomes NaN or -Infinity. With no tuples, R2 is NaN.
			final double R2 = 1.0 - squaredError / squaredDiffToMeanY;
			final double meanSquaredError;
			if(count == 0 || count == 1) {
				// 0 elements for the error, for 1 one R2 can't be defined, and meanSquaredError is undetermined
				meanSquaredError = Double.NaN;
			} else if(count == 2) {
				// For 2 elements, meanSquaredError is divided by 0, and is thus infinite
				meanSquaredError = Double.POSITIVE_INFINITY;
			} else {
				// Divides by N-2 for the two estimated parameters. For example, a squaredError of
				// 6 over 5 points gives 6/3=2.
				meanSquaredError = squaredError / (count - 2);
			}
			return new LinRegParameters(existingRegression, R2, meanSquaredError);
		}
		
		@Override
		protected boolean canAddInformation(LinRegParameters result) {
			assert result != null : "A result should already have been computed.";
			return !result.hasFitnessData();
		}
	}	
	
	/**
	 * For these expressions, the produced hierarchies are irrelevant as they will be added back after
	 * 
	 * So what is relevant is only the set of hierarchies that are constrained. Indeed, there can be cases
	 * where the set does not return any tuple for higher level members but only for some sub-cases
	 * For example: [Continent].[All Continents] can be mapped to
	 * <ul>
	 * <li> [Continent].[Europe] in an Europe & Co marketing pivot table</li>
	 * <li> [City].[paris]
	 * <li> [City].[san francisco]</li>
	 * </ul>	
	 */
	protected static class LinRegDependencyVisitor extends ContextExpressionDependencyVisitor {
		
		protected boolean unknownProducedHierarchies = false;
		
		protected LinRegDependencyVisitor(int hierarchyCount) {
			super(hierarchyCount);
		}

		@Override
		public IContextExpressionDependency unknownProducedHierarchies(IContextExpressionDependency dep) {
			// Any unknown produced hierarchy, even one nested deep in the expression, marks the
			// whole visit as untrusted.
			unknownProducedHierarchies = true;
			return super.unknownProducedHierarchies(dep);
		}

		/**
		 * @return <code>false</code> if there was an unknown produced hierarchies met during the visit of the function,
		 * <code>true</code> otherwise.
		 */
		protected boolean canTrustResult() {
			// This handling is conservative
			return !unknownProducedHierarchies;
		}
		
	}
}
