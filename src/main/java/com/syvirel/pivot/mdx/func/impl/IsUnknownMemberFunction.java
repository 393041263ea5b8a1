/*
 * Reports whether a member is the cube's unknown member. plan maps each fixed candidate through
 * the plan context's cube into a set of booleans. It returns the null singleton collection for a
 * null candidate or for any range candidate, whatever its depth. evaluate resolves one member and
 * hands it to the evaluation cube's isUnknownMember without its own null check, so a null member
 * reaches that call as is. The dependency is the single argument's, passed through toValue.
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
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Collection;
import java.util.HashSet;

/**
 * Implementation of <code>ISUNKNOWNMEMBER(COUNTRY)</code> MDX function.
 */
public class IsUnknownMemberFunction extends AFixedFunction {

	private static final long serialVersionUID = 1135036057276919869L;

	/**
	 * Constructor.
	 */
	public IsUnknownMemberFunction() {
		// Property syntax with a boolean result and one member argument.
		super("Is_UnknownMember", FunctionCategory.Metadata, Syntax.Property, Type.BOOLEAN, Type.MEMBER);
	}

	@Override
	public Collection<?> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
		final Collection<IMdxMember> members = planner.planMember(getFirstArg(call));

		// The cube is fetched once, before the loop, and shared by every candidate.
		final IMdxCube cube = ((IPlanContext) planner.getContext()).getCube();

		// Null until a non-null candidate is seen, so an empty candidate collection yields null.
		Collection<Boolean> result = null;
		for (IMdxMember m : members) {
			if (null == m) {
				return FunctionUtil.getNullSingletonCollection();
			} else {
				if (null == result) {
					result = new HashSet<Boolean>(2);
				}

				// A range could mix unknown and known members, so only fixed members get a
				// definite answer.
				if (!m.isRange()) {
					result.add(cube.isUnknownMember((IMdxFixedMember) m));
				} else {
					return FunctionUtil.getNullSingletonCollection();
				}
			}
		}
		return result;
	}

	@Override
	public Object evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
		IMdxFixedMember member = evaluator.evaluateMember(getFirstArg(call));

		IMdxCube cube = ((IEvaluationContext) evaluator.getContext()).getCube();

		return cube.isUnknownMember(member);
	}

	@Override
	public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
		return (R) visitor.toValue(visitor.visitNthArg(call, 0));
	}

}
