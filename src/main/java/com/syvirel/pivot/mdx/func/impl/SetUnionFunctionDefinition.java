/*
 * Defines a union over set arguments that accepts any number of set expressions and produces one
 * set. Resolving a call with a single argument returns that argument itself, so no union call is
 * built for it. Planning plans each argument, passes the candidate sets to
 * FunctionUtil.appendAndFork to fill a list of argument lists, and unions each list into one
 * result. Evaluation evaluates every argument, skips null results and unions the rest. equals and
 * hashCode include the duplicate flag, so definitions that differ only by it are not equal.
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
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.func.base.impl.AVarArgSingleTypeFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Union Function.
 */

public class SetUnionFunctionDefinition extends AVarArgSingleTypeFunctionDefinition {

	/**
	 * Read only by evaluate, where duplicates and argument order are kept only if this is true and
	 * the evaluation context lacks ExecutionFlag.DISTINCT; plan never reads it.
	 */
	protected final boolean preserveDuplicates;

	public SetUnionFunctionDefinition(String name, Syntax syntax, boolean preserveDuplicates ) {
		super(
				name,
				FunctionCategory.Set,
				syntax,
				Type.SET,
				Type.SET,
				false
		);
		this.preserveDuplicates=preserveDuplicates;
	}

	@Override
	public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {
		// With one argument the union is that argument unchanged, so the call is replaced by it;
		// two or more go to the parent resolution.
		if(arguments.size()==1) {
			return arguments.get(0);
		}
		else {
			return super.resolve(arguments, resolver);
		}
	}


	@Override
	public Collection<ISet> plan(
			IFunctionCall call,
			IExpressionPlanner planner) throws MdxException {
		// And-ed once per argument, reading the context flag right after that argument's planSet
		// call, so one argument that plans to several sets or leaves EXACT_MATCH unset makes the
		// whole union inexact.
		boolean isExactMatch = true;

		ArrayList<ArrayList<ISet>> sets = new ArrayList<>();

		for(IExpression e : call.getArgs()) {
			Collection<ISet> argSets = planner.planSet(e);

			FunctionUtil.appendAndFork(sets,argSets);

			isExactMatch &= argSets.size()==1 && planner.getContext().has(ResultFlag.EXACT_MATCH);
		}

		// Overwrites whatever the last argument's planning left in the context with the combined
		// value.
		planner.getContext().set(ResultFlag.EXACT_MATCH, isExactMatch);

		List<ISet> results = new ArrayList<>();
		for(ArrayList<ISet> setsToUnion : sets) {
			// The planned union passes fixed flags instead of preserveDuplicates and the context
			// flags that evaluate uses.
			results.add(Sets.union(setsToUnion,false,false,true));
		}

		return results;
	}

	@Override
	public ISet evaluate(
			IFunctionCall call,
			IExpressionEvaluator evaluator) throws MdxException {
		List<ISet> sets = new ArrayList<>(call.getArgs().size());
		for(IExpression e : call.getArgs()) {
			ISet s = evaluator.evaluateSet(e);
			// A null argument result contributes nothing; if every argument is null, the union
			// receives an empty list.
			if(s!=null) {
				sets.add(s);
			}
		}
		// if preserveDuplicates the preserve order and duplicates
		// otherwise enforce distinct set.
		return Sets.union(sets,preserveDuplicates && !evaluator.getContext().has(ExecutionFlag.DISTINCT),evaluator.getContext().has(ExecutionFlag.ORDERED),false);
	}

	@Override
	public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
		return  FunctionUtil.computeArgsUnionDependency(call, visitor, call.getArgs().size());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (preserveDuplicates?1231:1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// An exact class comparison, so a subclass instance never equals this class even with the
		// same fields.
		if (getClass() != obj.getClass())
			return false;
		SetUnionFunctionDefinition other = (SetUnionFunctionDefinition) obj;
		if (preserveDuplicates != other.preserveDuplicates)
			return false;
		return true;
	}


}
