/*
 * Implements the Except set function, which keeps the tuples of a first set that are absent from a
 * second set, with an optional ALL keyword that keeps duplicates. Resolution merges a directly
 * nested Except into one call. Planning either computes exact differences or forwards the first
 * set's candidates. Both planning and evaluation go through except, which builds the result with a
 * filtering SetBuilder.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.ExecutionFlag;
import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.IPlanContext;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.ResultFlag;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.SetBuilder;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.ASingleOptionalKeywordFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.FunctionCall;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.statement.impl.UnresolvedFunctionCall;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class ExceptFunction extends AFunction {

	private static final long serialVersionUID = -6825792392708727848L;

	public ExceptFunction() {
		super("Except");
		registerDefinition(new ExceptFunctionDefinition());
	}
	
	/**
	 * Function definition of the <code>Except</code> function.
	 */	
	protected static class ExceptFunctionDefinition extends ASingleOptionalKeywordFunctionDefinition {

		public ExceptFunctionDefinition() {
			super("Except", FunctionCategory.Set, CoreFunctionKeyword.ALL, Syntax.Function, Type.SET,Type.SET,Type.SET,Type.KEYWORD);
		}

		
		// Except(Except(a, b), c) is rewritten as Except(a, b + c)
        @Override
        public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {
        	
			// When all three arguments are given, matchKeyword checks that the last one is this
			// definition's ALL keyword before any rewrite.
			if (arguments.size()==argTypes.length) {
				FunctionUtil.matchKeyword(arguments.get(argTypes.length-1), resolver.getContext(), keyword, name);
			}
            
        	// Rewrite only if a function call is found as the first argument
        	IExpression firstArg = arguments.get(0);
        	if(firstArg instanceof IFunctionCall) {
        		IFunctionCall call = (IFunctionCall)firstArg;
        		// Merge a nested Except call into this one
        		String name = call.getFunctionDefinition().getName(); 
        		if(name.equals("Except")) {
        			IExpression set1 = (IExpression) call.getArgs().get(0);
        			IExpression except1 = (IExpression) call.getArgs().get(1);
        			IExpression except2 = arguments.get(1);
        			// Keep the keyword only if both calls have one
        			boolean all = call.getArgs().size()==3 && arguments.size()==3;
        			// The two exclusion sets are joined with the + operator and resolved, so
        			// Except(Except(a, b, ALL), c, ALL) becomes Except(a, b + c, ALL); if either
        			// call lacks ALL, the merged call drops it and removes duplicates.
        			IExpression unionExcept = resolver.resolve(new UnresolvedFunctionCall("+",Arrays.asList(except1,except2),Syntax.Infix));
        			List<IExpression> newArgs = all?
        					Arrays.asList(set1,unionExcept,(IExpression) call.getArgs().get(2))
        					:Arrays.asList(set1,unionExcept);
        			// The merged call is built directly from this definition, so super.resolve is
        			// not applied to it.
        			return new FunctionCall(this,newArgs);
        		}
        	}
    		
        	return super.resolve(arguments, resolver);
        }
        
        
        /**
         * Computes from minus excl; retainDup keeps repeated tuples of from, otherwise the builder
         * makes them distinct, and preserveOrder keeps the order of from.
         */
        public ISet except(ISet from,ISet excl,boolean retainDup,boolean preserveOrder) throws MdxException {

        	SetBuilder builder = Sets.createBuilder(from);
        	if(!retainDup) {
        		builder.distinct();
        	}
    		if(preserveOrder) {
    			builder.preserveOrder();
    		}
    		
    		// Exclude tuples on the fly
    		builder.filter(new ExceptFilter(excl));
    		// The filter is registered before addAll so each tuple of from is tested against excl
    		// as it is added.
    		builder.addAll(from);
    		
    		return builder.finish();
        }
        
		@Override
		public Collection<ISet> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
			
			// Plan the LHS
			Collection<ISet> fromSets = planner.planSet(getFirstArg(call));
			
			// And the set of set to exclude
			Collection<ISet> exclSets = planner.planSet(getSecondArg(call));
			
			Collection<ISet> results;
			// With EXACT_MATCH, every pair of candidate sets is computed exactly, so 2 from sets
			// and 3 exclusion sets give 6 results; otherwise the first argument's candidates are
			// returned and the real result may be smaller. EXACT_MATCH is cleared afterwards in
			// both cases.
			if(((IPlanContext)planner.getContext()).has(ResultFlag.EXACT_MATCH)) {
				
				// Return the set as listed
				results = new ArrayList<ISet>(fromSets.size() * exclSets.size());
				
			    for(ISet from:fromSets) {
			    	for(ISet excl:exclSets) {
			    		results.add(except(from,excl,false,false));
			    	}
			    }
			    
			} else {
				// We just forward candidates, actual result may be smaller
				results = fromSets;
			}

			((IPlanContext)planner.getContext()).set(ResultFlag.EXACT_MATCH,false);

			return results;
		}

		@Override
		public ISet evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
			
			// Preserve the ordered flag
			IEvaluationContext context = (IEvaluationContext)evaluator.getContext();
			// ORDERED is read before the exclusion set is evaluated with it cleared, so the result
			// order follows the caller's request.
			boolean ordered = context.has(ExecutionFlag.ORDERED);
			
			// Duplicates are removed unless the ALL keyword is given and the context is not distinct
			boolean distinct = context.has(ExecutionFlag.DISTINCT) || call.getArgs().size()==2;
			ISet from;
			// Distinct holds unless ALL is given in a non-distinct context: Except(a, b, ALL)
			// there evaluates a with the context's flags and keeps duplicates, while Except(a, b)
			// forces DISTINCT on a.
			if(distinct) {
				context.set(ExecutionFlag.DISTINCT, true);
				from = evaluator.evaluateSet(getFirstArg(call));
			} else {
				from = evaluator.evaluateSet(getFirstArg(call));
			}
			// Evaluate the set of set to exclude
			context.set(ExecutionFlag.DISTINCT,true);
			// The exclusion set is only used for membership tests, so it is evaluated distinct and
			// unordered.
			context.set(ExecutionFlag.ORDERED,false);
			ISet excl = evaluator.evaluateSet(getSecondArg(call));

			return except(from, excl, !distinct, ordered);
		}


        @Override
        public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
        	// The union covers the two set arguments, counted by the final 2.
        	return FunctionUtil.computeArgsUnionDependency(call, visitor, 2);
        }

	}

}
