/*
 * Implements the Level property, mapping a member to its level. Both plan and evaluate short-cut
 * an unknown-member expression by reading its level straight from the expression, without planning
 * or evaluating the member. Otherwise plan maps every planned member to its level, and evaluate
 * requires a single non-null member.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunction;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.IUnknownMemberExpression;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Implementation for the MDX Level function
 *
 */
public class LevelFunction extends AFixedFunction {

	private static final long serialVersionUID = -3848099034452741682L;

	/**
	 *  Constructor
	 */
	public LevelFunction() {
		// Property syntax with a single MEMBER argument, returning a LEVEL.
		super("Level", FunctionCategory.Metadata, Syntax.Property, Type.LEVEL, Type.MEMBER);
	}


	@Override
	public Collection<IMdxLevel> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
		IExpression memberExpression = getFirstArg(call);
		// An unknown member still carries its level, so the answer is known without resolving
		// which member it is.
		if(memberExpression instanceof IUnknownMemberExpression) {
			IMdxLevel level = ((IUnknownMemberExpression) memberExpression).getLevel();
			return  Collections.singletonList(level);
		}
		Collection<IMdxMember> members = planner.planMember(memberExpression);
		// A set, so several members on the same level collapse into one level; a null member maps
		// to a null level, which stays in the result.
		Set<IMdxLevel> results = new HashSet<>(members.size());
		for(IMdxMember mem : members) {
			if(null == mem) {
				results.add(null);
			} else {
				results.add(mem.getLevel());
			}
		}
		return results;
	}

	@Override
	public IMdxLevel evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
		IExpression memberExpression = getFirstArg(call);
		if(memberExpression instanceof IUnknownMemberExpression) {
			return ((IUnknownMemberExpression) memberExpression).getLevel();
		}
		IMdxMember member = evaluator.evaluateMember(memberExpression);
		// The member, argument index 0, is checked for null before its level is read.
		FunctionUtil.checkNotNull(member, call, 0);
		return member.getLevel();
	}


	@Override
	public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor)
			throws MdxException {
		// The dependency of the member argument is marked as not evaluable as a value, since the
		// result is a level.
		return visitor.cannotBeEvaluatedAsValue(visitor.visitNthArg(call, 0));
	}
}
