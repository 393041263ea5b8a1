/*
 * Implements the MDX Parent navigation function, which maps a member to its parent member. plan
 * asks the planner for every member the argument may yield and gathers their parents, while
 * evaluate asks the evaluator for one member and returns its parent. In both paths a null argument
 * member gives a null result.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunction;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * {@link IFunction} definition returning the Parent {@link IMdxMember member} of a given member
 * i.e. returning {@code Parent(Store.[Country].[USA]) = Store.All}.
 */
public class ParentFunction extends AFixedFunction {

	/** Serial UID */
	private static final long serialVersionUID = -3130559257039710236L;

	/**
	 * Constructor
	 */
	public ParentFunction() {
		// The single argument and the result are both of member type.
		super("Parent", FunctionCategory.Navigation, Syntax.Property, Type.MEMBER, Type.MEMBER);
	}

	// ************** EVALUATE

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<IMdxMember> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
		Collection<IMdxMember> members = planner.planMember(getFirstArg(call));
		
		// A HashSet keeps one entry when several planned members share a parent, so the result can
		// be smaller than the input.
		Set<IMdxMember> results = new HashSet<>();
		for(IMdxMember argM : members) {
			if (argM == null) {
				// A null member is kept as a null entry so callers still see that the argument may
				// be absent.
				results.add(null);
				continue;
			} else {
				results.add(argM.getParent());
			}
		}
		return results;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IMdxMember evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
		IMdxMember member = evaluator.evaluateMember(getFirstArg(call));
		if (member == null) {
			// A null argument yields null rather than calling getParent on it.
			return null;
		}
		return member.getParent();
	}

	// ***************** DEPENDENCY

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
		// We expand the hierarchies produced by the argument.
		return (R) visitor.expandProducedHierarchies(visitor.visitNthArg(call, 0));
	}
}
