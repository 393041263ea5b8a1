/*
 * Answers whether a member sits at the leaf level of its cube, in two phases. plan turns the
 * planned candidate members into the set of possible boolean outcomes, while evaluate asks the
 * evaluation context's cube about one concrete member. Planning gives up and returns the shared
 * null singleton collection as soon as a candidate is null or is a range not at the deepest level,
 * because the outcome can't then be bounded. computeDependency passes the single argument's
 * dependency through toValue.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IPlanContext;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunction;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Implementation of <code>ISLEAF(DIM)</code> MDX function.
 */
public class IsLeafFunction extends AFixedFunction {

	private static final long serialVersionUID = 4000384688422326481L;

	public IsLeafFunction() {
		// Registered as a navigation function with function syntax, a boolean result and a single
		// member argument.
		super("IsLeaf", FunctionCategory.Navigation, Syntax.Function, Type.BOOLEAN, Type.MEMBER);
	}

	@Override
	public Collection<?> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
		// Stays null until the first usable candidate, so an empty candidate collection makes plan
		// return null.
		Set<Boolean> result = null;

		for (IMdxMember member : planner.planMember(getFirstArg(call))) {
			if (member == null) {
				return FunctionUtil.NULL_SINGLETON_COLLEC;
			} else if (member.isRange()) {
				// A range at a depth equal to the hierarchy's level count adds true; for example
				// depth 3 in a 3-level hierarchy adds true, while depth 2 returns the null
				// singleton.
				if (member.getDepth() == member.getHierarchy().getLevelCount()) {
					if (null == result) {
						// Capacity 2 because only true and false can ever be stored.
						result = new HashSet<Boolean>(2);
					}
					result.add(true);
				} else {
					return FunctionUtil.NULL_SINGLETON_COLLEC;
				}
			} else {
				if (null == result) {
					result = new HashSet<Boolean>(2);
				}
				// A non-range candidate is cast to a fixed member and checked directly against the
				// plan context's cube.
				result.add(((IPlanContext) planner.getContext()).getCube().isLeaf((IMdxFixedMember) member));
			}
		}

		return result;
	}

	@Override
	public Object evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
		final IMdxFixedMember member = evaluator.evaluateMember(getFirstArg(call));

		// A missing member yields null rather than false.
		if (member == null) {
			return null;
		} else {
			return ((IEvaluationContext) evaluator.getContext()).getCube().isLeaf(member);
		}
	}

	@Override
	public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
		return (R) visitor.toValue(visitor.visitNthArg(call, 0));
	}

}
