/*
 * Registers the VisualTotals MDX function, which takes a set and an optional string pattern and
 * returns a set. Planning, evaluation and dependency computation each handle the set argument
 * first. They handle the string only when a second argument is present. The set work goes to the
 * visual-totals entry points of the planner and the evaluator.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.ASingleOptionalArgFunctionDefinition;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Collection;

public class VisualTotalsFunction extends AFunction {

	private static final long serialVersionUID = 7533277733214292685L;

	
	public VisualTotalsFunction() {
		super("VisualTotals");
		registerDefinition(new VisualTotalsFunctionDefinition());
	}

	protected class VisualTotalsFunctionDefinition extends ASingleOptionalArgFunctionDefinition {

		public VisualTotalsFunctionDefinition() {
			super("VisualTotals",
					FunctionCategory.UI,
					Syntax.Function,
					Type.SET,
					Type.SET, Type.STRING);
		}
		
		/**
		 * 
		 * @param call
		 * @param planner
		 * @return set of selections on the visual totals set planned
		 * @throws MdxException
		 */
		@Override
		public Collection<ISet> plan(IFunctionCall call, IExpressionPlanner planner)
				throws MdxException {

			// The returned selections come only from planning the visual-totals set; the string
			// argument is planned, but its result is not added to them.
			Collection<ISet> sets = planner.planVisualTotalsSet(call);
			if (call.getArgs().size() > 1){
				planner.planString(getSecondArg(call));
			}
			
			return sets;
		}
		

		@Override
		public ISet evaluate(
				IFunctionCall call,
				IExpressionEvaluator e)
						throws MdxException {
			
			ISet set = e.evaluateVisualTotalsSet(getFirstArg(call));
			String pattern = "*";
			if (call.getArgs().size() > 1){
				pattern = e.evaluateString(getSecondArg(call));
				// A supplied pattern must contain "*", otherwise evaluation fails with an
				// MdxException; with no second argument the pattern stays "*".
				if (!pattern.contains("*")) {
					throw new MdxException("Invalid pattern '" + pattern + "'");
				}
			}
			
			return set;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public <R extends IExpressionDependency> R computeDependency(
				IFunctionCall call,
				IExpressionDependencyVisitor<R> v)
						throws MdxException {
			
			R set = v.visitNthArg(call, 0);
			if (call.getArgs().size() > 1){
				R string = v.visitNthArg(call, 1);
				// When a pattern is present, the dependencies of the set and of the pattern are
				// combined through sideEval.
				return (R) v.sideEval(set, string);
			}
			return set;
		}
	}


}
