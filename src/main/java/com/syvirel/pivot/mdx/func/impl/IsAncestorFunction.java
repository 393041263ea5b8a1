/*
 * Implements MDX IsAncestor(candidate, member), deciding ancestry with
 * Members.safeIsDescendant(candidate, member). resolve folds the call to a boolean literal when
 * both arguments are fixed members. plan returns the outcomes possible over all candidate pairs.
 * evaluate answers false when either member is null.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunction;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.statement.impl.Literal;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * MDX <code>IsAncestor()</code> function.
 * 
 */
public class IsAncestorFunction extends AFixedFunction {

	private static final long serialVersionUID = -6254894228216876398L;

	public IsAncestorFunction() {
		super(
				"IsAncestor",
				FunctionCategory.Value,
				Syntax.Function,
				Type.BOOLEAN,
				Type.MEMBER,
				Type.MEMBER);
	}

	@Override
	public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {

		final IMdxFixedMember ancestorCandidate = FunctionUtil.asFixedMember(arguments.get(0));
		final IMdxFixedMember member = FunctionUtil.asFixedMember(arguments.get(1));

		// Both arguments are known fixed members, so the answer is computed once, at resolve time.
		if (null != ancestorCandidate && null != member) {
			return Literal.createBoolean(Members.safeIsDescendant(ancestorCandidate, member));
		}

		// Unresolved expression
		return super.resolve(arguments, resolver);
	}

	@Override
	public Collection<Boolean> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {

		final Collection<IMdxMember> ancestorCandidates = planner.planMember(getFirstArg(call));
		final Collection<IMdxMember> members = planner.planMember(getSecondArg(call));

		// These flags record whether any pair gave true or false. Together they pick one of three
		// answers: true only, false only, or both.
		boolean isAncestor = false;
		boolean isNotAncestor = false;

		for (IMdxMember ancestorCandidate : ancestorCandidates) {
			// A null candidate can go either way, so both outcomes are returned without looking at
			// more pairs.
			if (null == ancestorCandidate) {
				// NULL member can be ancestor or not between any other member
				// (also NULL)
				return Arrays.asList(true, false);
			}
			for (IMdxMember member : members) {
				if (null == member) {
					// NULL member can be descendant or not for any member
					return Arrays.asList(true, false);
				}
				if (Members.safeIsDescendant(ancestorCandidate, member)) {
					isAncestor = true;
				} else {
					isNotAncestor = true;
				}
			}
		}

		// Example: candidates {A} and members {B, C}, where A is an ancestor of B only. Both flags
		// end up set, so the answer is [true, false].
		if (isAncestor) {
			if (isNotAncestor) {
				return Arrays.asList(true, false);
			}

			return Collections.singletonList(true);
		}

		if (isNotAncestor) {
			return Collections.singletonList(false);
		} else {
			// Sets with members should always be non-empty. If that's not
			// the case the tests for isAncestor/isNotAncestor do not make sense.
			assert false;
			return Arrays.asList(true, false);
		}
	}

	@Override
	public Boolean evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {

		final IMdxMember ancestorCandidate = evaluator.evaluateMember(getFirstArg(call));
		final IMdxMember member = evaluator.evaluateMember(getSecondArg(call));

		// Unlike plan, which treats null as undecided, evaluation gives false when either side is
		// null.
		if (null != ancestorCandidate && null != member) {
			return Members.safeIsDescendant(ancestorCandidate, member);
		}

		return false;
	}

	@Override
	public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor)
			throws MdxException {
		// The union of both member arguments' dependencies is turned into a value dependency.
		return visitor.toValue(FunctionUtil.computeArgsUnionDependency(call, visitor, 2));
	}
}
