/*
 * Implements Covariance(set, Y[, X]) and holds the pieces shared by the bi-variable statistics.
 * ABasicBiVariableFunctionDefinition matches, plans and evaluates the arguments, and asks each
 * subclass for a CalculatingProcedure. CovarianceXProcedure accumulates sums per tuple. Evaluation
 * disables ordering, pushes a context frame, runs the procedure over each tuple of the set, and
 * pops the frame in a finally block. Covariance runs the procedure in its biased form, dividing by
 * count.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.ExecutionFlag;
import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.MdxRuntimeException;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.AllowRecyclingProcedure;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.ASingleOptionalArgFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Collection;

public class CovarianceFunction extends AFunction {

	private static final long serialVersionUID = -6489592756320269704L;

	public CovarianceFunction() {
		super("Covariance");

		registerDefinition(new CovarianceFunctionDefinition());
	}

	protected static class CovarianceFunctionDefinition extends ABasicBiVariableFunctionDefinition {

		public CovarianceFunctionDefinition() {
			super("Covariance");
		}

		@Override
		protected CalculatingProcedure createCalculatingProcedure(IExpressionEvaluator evaluator, IExpression expX, IExpression expY) {			
            boolean biased=true;
			return new CovarianceXProcedure(evaluator, expX, expY, true);
		}

	}

	protected static abstract class  ABasicBiVariableFunctionDefinition extends ASingleOptionalArgFunctionDefinition {

		public ABasicBiVariableFunctionDefinition(String name) {
			// Arguments are the set, then Y, then an optional X. Without X, the current cell value
			// at each tuple serves as X.
			super(name, FunctionCategory.Statistical, 
					Syntax.Function,
					Type.NUMERIC, // Return type
					Type.SET,// arg1 type
					Type.NUMERIC, // Parameter to aggregate
					Type.NUMERIC); // optional parameter to the first one
		}	
		
		protected abstract CalculatingProcedure createCalculatingProcedure(IExpressionEvaluator evaluator, IExpression expX, IExpression expY);
		
		
		@Override
		public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {

			// Y is evaluated in the context of the set. X is evaluated the same way, or, when
			// absent, the set's own value is used. The union of the two is reported as a value
			// dependency.
			R set = visitor.visitNthArg(call, 0);
			R expY = visitor.visitNthArg(call, 1);

			R edY = visitor.joinedEvalAsValue(set, expY);

			R edX;
			if (call.getArgs().size() > 2) {
				R expX = visitor.visitNthArg(call, 2);
				edX = visitor.joinedEvalAsValue(set, expX);
			} else {
				edX = visitor.evalAsValue(set);
			}

			R ed = visitor.union(edX, edY);

			return visitor.toValue(ed);
		}

		@Override
		public Collection<?> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
			// Planning mirrors evaluate for each candidate set. The numeric result is unknown, so
			// a single null is returned.
			Collection<ISet> sets = planner.planSet(getFirstArg(call));

			for (ISet set : sets) {
				FunctionUtil.planEvaluateValueForEach(planner, set, getSecondArg(call));
				if (call.getArgs().size() > 2) {
					FunctionUtil.planEvaluateValueForEach(planner, set, getThirdArg(call));
				} else {
					FunctionUtil.planEvaluateCurrentForEach(planner, set);
				}
			}

			return FunctionUtil.NULL_SINGLETON_COLLEC;
		}

		@Override
		public Double evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
			// Disable ordering of set
			((IEvaluationContext)evaluator.getContext()).set(ExecutionFlag.ORDERED, false);
			// Evaluate the set
			ISet set = evaluator.evaluateSet(getFirstArg(call));
			// An empty set yields null before any frame is pushed.
			if (Sets.isEmpty(set)) {
				return null;
			}

			IExpression expY = getSecondArg(call);
			IExpression expX = (call.getArgs().size() > 2) ? getThirdArg(call) : null;

			// Create a new frame
			((IEvaluationContext)evaluator.getContext()).push();
			try {
				// Create the calculating procedure
			    CalculatingProcedure proc = createCalculatingProcedure(evaluator, expX, expY);

				// Calculate the analysis
				set.forEachTuple(proc, false);

				// Retrieve result
				return proc.getResult();

			} finally {
				// Remove frame
				((IEvaluationContext)evaluator.getContext()).pop();
			}
		}

	}

	/**
	 * Implementations return null when there is too little data for a result.
	 */
	protected static abstract class CalculatingProcedure extends AllowRecyclingProcedure<ITuple> {

		protected abstract Double getResult();
	}

	protected static class CovarianceXProcedure extends CalculatingProcedure {
		protected double sumX = 0;
		protected double sumY = 0;
		protected double sumXY = 0;
		protected int count = 0;

		protected final IExpressionEvaluator evaluator;
		protected final IExpression expX;
		protected final IExpression expY;
		protected final boolean biased;

		public CovarianceXProcedure(IExpressionEvaluator evaluator, IExpression expX, IExpression expY, boolean biased) {
			this.evaluator = evaluator;
			this.expX = expX;
			this.expY = expY;
			this.biased = biased;
		}

		@Override
		public boolean execute(ITuple element) {
			((IEvaluationContext)this.evaluator.getContext()).setMembersQuick(element);
			try {
				// Y value
				Number vy = this.evaluator.evaluateNumeric(this.expY);
				// X value
				Number vx = expX != null ? this.evaluator.evaluateNumeric(this.expX)  : (Number)this.evaluator.evaluateCurrent();

				// Pairs with either side null are skipped and not counted.
				if(vx != null && vy != null) {
					double x = vx.doubleValue();
					double y = vy.doubleValue();

					sumX += x;
					sumY += y;
					sumXY += x * y;
					count ++;
				}

				return true;

			} catch (MdxException e) {
				// execute declares no checked exception, so MdxException is wrapped unchecked and
				// propagates out of evaluate through its finally block.
				throw new MdxRuntimeException(e);
			}
		}

		@Override
		public Double getResult() {
			// At least two complete pairs are required by either form.
			if(count<=1)
				return null; // Not calculated

			// Example: X={1,2,3}, Y={2,4,6} gives sumX=6, sumY=12, sumXY=28 and count=3. Biased:
			// 28/3−2·4≈1.333. Unbiased: (28−72/3)/2 = 2.
			if(this.biased)
				return sumXY / count - (sumX / count) * (sumY / count);

			return (sumXY - sumX * sumY / count) / (count - 1);

		}
	}

}
