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
import com.syvirel.pivot.mdx.eval.impl.NoRecyclingProcedure;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.func.base.impl.AVarArgSingleTypeFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.FunctionCall;
import com.syvirel.pivot.mdx.func.base.impl.MatchResult;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.impl.HaveDimensionality;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.IMatchResult;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * CrossJoin function definition.
 *
 */
class CrossjoinFunctionDefinition extends AVarArgSingleTypeFunctionDefinition {

	/**
	 * Fewest argument types that match accepts; shorter type lists fail before the inherited
	 * matching runs. Also part of equals and hashCode.
	 */
	protected final int minArgSize;
	
	public CrossjoinFunctionDefinition(String name, Syntax syntax) {
		// Set arguments give a set result, with no empty signature and at least two arguments.
		this(name, FunctionCategory.Set, syntax, Type.SET, Type.SET, false, 2);
	}
	
	public CrossjoinFunctionDefinition(
			String name, FunctionCategory category, Syntax syntax,
			Type resultType, Type argType, boolean allowEmptySignature, int minArgSize) {
		
		super(name, category, syntax, resultType, argType, allowEmptySignature);
		this.minArgSize = minArgSize;
	}
	
	@Override
	public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {
		// "Unary" case
		if (arguments.size() == 1) {
			// A single argument is returned as it is, with no crossjoin built around it.
			return arguments.get(0);
		}
		// "Binary" case
		else if (arguments.size() == 2) {
			return super.resolve(arguments, resolver);
		}
		// "N-ary" case
		else {
			IExpression previous = null;
			for (IExpression arg : arguments) {
				if (null == previous) {
					previous = arg;
				} else {
					// Left-nested fold: (A, B, C, D) becomes CrossJoin(CrossJoin(CrossJoin(A, B),
					// C), D), so plan and evaluate only ever see two arguments.
					previous = new FunctionCall(this, Arrays.asList(previous, arg));
				}
			}
			return previous;
		}
	}
	
	@Override
	public IMatchResult match(Type[] types) {
		if (types.length < minArgSize) {
			return MatchResult.FAILED_MATCH;
		}
		return super.match(types);
	}

	@Override
	public Collection<ISet> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {

		// A light crossjoin never gives an exact-match answer, so the flag starts false.
		boolean isLightCrossJoin = ((IPlanContext)planner.getContext()).has(ExecutionFlag.LIGHT_CROSSJOIN);
		
		// By default, this is the result of crossjoin
		boolean isExactMatch = !isLightCrossJoin;

		// Planning the first argument
		Collection<ISet> s1s = planner.planSet(getFirstArg(call));
		// Read right after each operand is planned, because planning an operand can rewrite
		// EXACT_MATCH in the shared context. The result is exact only if both operands were.
		isExactMatch &= ((IPlanContext)planner.getContext()).has(ResultFlag.EXACT_MATCH);
		
		// Planning the second argument
		Collection<ISet> s2s = planner.planSet(getSecondArg(call));
		isExactMatch &= ((IPlanContext)planner.getContext()).has(ResultFlag.EXACT_MATCH);

		// Exactness also requires the NON_EMPTY execution flag.
		isExactMatch &= ((IPlanContext)planner.getContext()).has(ExecutionFlag.NON_EMPTY);
		
		List<ISet> results = new ArrayList<ISet>();
		
		for (ISet s1 : s1s) {
			// Light planning is decided per first-operand set. Any set planned light makes the
			// whole answer inexact.
			boolean doPlanLight = isLightCrossJoin? canPlanLightCJ(s1): false;
			isExactMatch &= !doPlanLight;
			
			for (ISet s2 : s2s) {
				// One crossjoin per pair: 2 first-operand sets and 3 second-operand sets give 6
				// results.
				results.add(Sets.crossjoin(s1, s2, doPlanLight));
			}
		}
		
		// Propagating answer flags
		((IPlanContext)planner.getContext()).set(ResultFlag.EXACT_MATCH, isExactMatch);
		
		return results;
	}

	/**
	 * Checks whether the first set of a crossjoin can be planned light. This is not the case when
	 * one of its range members lies deeper than the first level whose parent level holds leaf members.
	 */
	protected boolean canPlanLightCJ(ISet s) {
		
		// One-element array so the anonymous procedure can write the result.
		final boolean[] s1ParentHasLeaf = { false };
		if(s.isRange())
		{
			for(int i = 0; i < s.getHierarchyCount() && !s1ParentHasLeaf[0]; i++)
			{
				final IMdxHierarchy h = s.getHierarchy(i);
				s.forEachMember(i, new NoRecyclingProcedure<IMdxMember>() {
					// Reset for each hierarchy, because a new procedure is built per hierarchy.
					int deepestLevel = -1;
					int firstIndexLeafLevel = -1;
					@Override
					public boolean execute(IMdxMember m) {
						if(m.getDepth() > deepestLevel)
							deepestLevel = m.getDepth();
						
						// Asks whether the level just above this member's level holds leaf
						// members.
						if(h.getCube().hasLeafMember(h, m.getDepth() - 1))
						{
							if(firstIndexLeafLevel < 0)
								firstIndexLeafLevel = m.getDepth();
							
							// Example: a member at depth 2 sets the first leaf-parent level to 2
							// and gives false. A later member at depth 3 whose parent level also
							// holds leaves makes it true.
							s1ParentHasLeaf[0] = !(firstIndexLeafLevel == deepestLevel);
						}
							
						// Returning false stops this member iteration once the answer is known.
						// The outer loop condition then skips the remaining hierarchies.
						return !s1ParentHasLeaf[0];
					}
				}, false);
			}
		}
		
		
		// If S1 has no hierarchies or only non-range-members then no parent of a leaf is present
		return !s1ParentHasLeaf[0];
	}

	@Override
	public ISet evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
		// Evaluate the operands
		ISet s1 = evaluator.evaluateSet(getFirstArg(call));
		ISet s2 = evaluator.evaluateSet(getSecondArg(call));

		// Check that both sets have dimensionality
		if (s1.getHierarchyCount() == 0 || s2.getHierarchyCount() == 0) {
			// If one set has no dimensionality, the result is a set with no hierarchies
			return Sets.emptySet();
		} else if (Sets.isEmpty(s1) || Sets.isEmpty(s2)) {
			// If one set has dimensionality but is empty, the result is an empty set with dimensionality
			return Sets.emptySet(HaveDimensionality.crossJoinDimensionality(s1, s2));
		}

		// In case of non-empty optimization, the crossjoin could be dumped if s1/s2 are not empty but
		// the associated fact-table tuples are not present.
		// Therefore it is necessary to try planning the crossjoin in order to check if the corresponding
		// fact-table tuples exist.
		if (((IEvaluationContext)evaluator.getContext()).has(ExecutionFlag.NON_EMPTY)) {
			
			// Saving the flags to pass them to the NonEmptyCrossjoinSet
			boolean ordered = ((IEvaluationContext)evaluator.getContext()).has(ExecutionFlag.ORDERED);
			boolean distinct = ((IEvaluationContext)evaluator.getContext()).has(ExecutionFlag.DISTINCT);
			// ORDERED and DISTINCT are captured before ORDERED is cleared below, so the returned
			// set gets the caller's values.
			ISet gen = ((IEvaluationContext)evaluator.getContext()).getPlan(call, false);
			if (gen != null) {
				// Disabling the ORDERED flag before expanding
				((IEvaluationContext)evaluator.getContext()).set(ExecutionFlag.ORDERED, false);
				
				// Expanding the planned set
				ISet expandedSet = evaluator.expandSet(gen);
				if (Sets.isEmpty(expandedSet)) {
					// If the generator set is empty, the result is an empty set with dimensionality
					return Sets.emptySet(HaveDimensionality.crossJoinDimensionality(s1, s2));
				} else {
					return new NonEmptyCrossjoinSet(
							expandedSet, s1, s2, ordered, distinct,
							((IEvaluationContext)evaluator.getContext()).has(ExecutionFlag.LIGHT_CROSSJOIN));
				}
			}
		}

		// Reached without NON_EMPTY, or when no plan was recorded for this call.
		return Sets.crossjoin(s1, s2, ((IEvaluationContext)evaluator.getContext()).has(ExecutionFlag.LIGHT_CROSSJOIN));
	}

	@Override
	public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
		// Only two arguments are visited, because resolve has already nested longer calls.
		return visitor.crossJoin(visitor.visitNthArg(call, 0), visitor.visitNthArg(call, 1));
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// minArgSize is part of identity: definitions that differ only in it are not equal.
		result = prime * result + minArgSize;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		CrossjoinFunctionDefinition other = (CrossjoinFunctionDefinition) obj;
		if (minArgSize != other.minArgSize)
			return false;
		return true;
	}
	
	
}
