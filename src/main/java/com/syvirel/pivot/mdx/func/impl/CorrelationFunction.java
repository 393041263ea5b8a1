/*
 * Computes the Pearson correlation of two numeric expressions over a set. It reuses the
 * bi-variable definition from CovarianceFunction for argument matching, planning and evaluation,
 * and supplies only its own accumulating procedure. That procedure is fed each tuple of the set
 * and keeps sums of X, Y, their squares and their product. getResult then turns the five sums into
 * covariance divided by the product of the standard deviations.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.MdxRuntimeException;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.statement.IExpression;

public class CorrelationFunction extends AFunction {

	private static final long serialVersionUID = -3096372756172901874L;

	public CorrelationFunction() {
		super("Correlation");

		// All overloaded function in one definition.
		registerDefinition(new CorrelationFunctionDefinition());
	}

	protected static class CorrelationFunctionDefinition extends CovarianceFunction.ABasicBiVariableFunctionDefinition {

		public CorrelationFunctionDefinition() {
			super("Correlation");
		}

		@Override
		protected CovarianceFunction.CalculatingProcedure createCalculatingProcedure(IExpressionEvaluator evaluator, IExpression expX, IExpression expY) {
			return new CorrelationProcedure(evaluator, expX, expY);
		}

	}

	/**
	 * Accumulates all sums in a single pass. A tuple contributes only when both X and Y evaluate
	 * to non-null, so count is the number of complete pairs.
	 */
	protected static class CorrelationProcedure extends CovarianceFunction.CalculatingProcedure {
		protected double sumX = 0;
		protected double sumY = 0;
		protected double sumSqrX = 0;
		protected double sumSqrY = 0;
		protected double sumXY = 0;
		protected int count = 0;

		protected final IExpressionEvaluator evaluator;
		protected final IExpression expX;
		protected final IExpression expY;

		public CorrelationProcedure(IExpressionEvaluator evaluator, IExpression expX, IExpression expY) {
			this.evaluator = evaluator;
			this.expX = expX;
			this.expY = expY;
		}

		@Override
		public boolean execute(ITuple element) {
			((IEvaluationContext)this.evaluator.getContext()).setMembersQuick(element);
			// With no X expression, the value of the current cell at the tuple stands for X, so
			// that value must be a Number for the cast to succeed.
			try {
				// Y value
				Number vy = this.evaluator.evaluateNumeric(this.expY);
				// X value
				Number vx = expX != null ? this.evaluator.evaluateNumeric(this.expX)  : (Number)this.evaluator.evaluateCurrent();

				if(vx != null && vy != null) {
					double x = vx.doubleValue();
					double y = vy.doubleValue();

					sumX += x;
					sumY += y;
					sumXY += x * y;
					count ++;

					sumSqrX += x * x;
					sumSqrY += y * y;
				}

				return true;

			} catch (MdxException e) {
				throw new MdxRuntimeException(e);
			}
		}

		@Override
		public Double getResult() {
			// Covariance = EX(X-avgX)(Y-avgY) =  SUM((X-avgX)(Y-avgY)) / N = EX(XY)-avgX.avgY = EX(XY)-EX(X).EX(Y))

            if(sumSqrX==0 || sumSqrY==0)
                return null; // Not calculated

			double avgX = sumX / count;
			double avgY = sumY / count;

			double varX = sumSqrX / count - avgX * avgX;
			double varY = sumSqrY / count - avgY * avgY;

			// A zero or negative variance gives no correlation. This covers a constant series, or
			// rounding in E[X²]−E[X]² for nearly constant values.
			if(varX <= 0 || varY <= 0)
				return null; // Not calculated

			double covar = sumXY / count - avgX * avgY;
			// Example: X={1,2,3}, Y={2,4,6} gives varX=14/3−4≈0.667, varY=56/3−16≈2.667 and
			// covar=28/3−8≈1.333, so the result is 1.333/√1.778 = 1.0.
			return covar / Math.sqrt(varX * varY);
		}
	}


}
