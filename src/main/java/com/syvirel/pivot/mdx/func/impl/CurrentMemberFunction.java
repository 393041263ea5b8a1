package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExecutionContext;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunction;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The <code>CurrentMember</code> function returns the current member along a hierarchy during an iteration.
 * 
 *
 */
public class CurrentMemberFunction extends AFixedFunction {

	/** Serial Version UID */
	private static final long serialVersionUID = 7456820758991352787L;

	/**
	 * Constructor
	 */
	public CurrentMemberFunction() {
		// Takes a hierarchy and returns a member, written in property syntax on the hierarchy.
		super("CurrentMember", FunctionCategory.Navigation, Syntax.Property, Type.MEMBER, Type.HIERARCHY);
	}
	
	/**
	 * Returns the member of a hierarchy that is currently under evaluation
	 * 
	 * @param context the evaluation context
	 * @param hierarchy the hierarchy
	 * 
	 * @return the member of a hierarchy that is currently under evaluation
	 * 
	 */
	protected IMdxMember currentMember(IExecutionContext context, IMdxHierarchy hierarchy) throws MdxException {
		// The hierarchy's ordinal is the position of its member in the context tuple.
		return context.getTuple().getMember(hierarchy.getOrdinal());
	}
	
	@Override
	public Collection<IMdxMember> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
		
		// As we cannot plan the member itself, we just plan its hierarchy
		List<IMdxMember> result = new ArrayList<IMdxMember>();
		for (IMdxHierarchy hier : planner.planHierarchy(getFirstArg(call))) {
			// During planning the member comes from the planning context's tuple, one per planned
			// hierarchy. The list keeps duplicates.
			result.add(currentMember((IExecutionContext) planner.getContext(), hier));
		}
		return result;
	}

	@Override
	public IMdxMember evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
		return currentMember((IExecutionContext)evaluator.getContext(), evaluator.evaluateHierarchy(getFirstArg(call)));
	}
	
	@Override
	public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
		// CurrentMember Function just reads the current tuple
		return visitor.contextLookup(visitor.visitNthArg(call, 0));
	}
}
