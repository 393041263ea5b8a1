/*
 * Registers CovarianceN, which shares argument matching, planning and evaluation with Covariance.
 * It differs only in running the covariance procedure unbiased, dividing by count−1: for X={1,2,3}
 * and Y={2,4,6} it gives 2, where Covariance gives 1.333.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.statement.IExpression;

public class CovarianceNFunction extends AFunction {

	private static final long serialVersionUID = -3096372756172901874L;

	public CovarianceNFunction() {
		super("CovarianceN");

		registerDefinition(new CovarianceNFunctionDefinition());
	}

	protected static class CovarianceNFunctionDefinition extends CovarianceFunction.ABasicBiVariableFunctionDefinition {

		public CovarianceNFunctionDefinition() {
			super("CovarianceN");
		}

		@Override
		protected CovarianceFunction.CalculatingProcedure createCalculatingProcedure(IExpressionEvaluator evaluator, IExpression expX, IExpression expY) {			
            boolean biased=false;
			return new CovarianceFunction.CovarianceXProcedure(evaluator, expX, expY, false);
		}
	}
}
