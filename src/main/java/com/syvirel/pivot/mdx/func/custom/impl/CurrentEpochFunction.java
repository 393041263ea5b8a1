/*
 * Defines the hidden, argument-free _CurrentEpoch function, which yields the epoch
 * MdxCubeUtil.getEpoch finds for the context's cube and tuple. Planning and evaluation read the
 * same pair from different context types. plan casts to IPlanContext and returns a collection,
 * while evaluate casts to IEvaluationContext and returns the epoch itself or null. A context of
 * another type fails the cast with ClassCastException.
 */
package com.syvirel.pivot.mdx.func.custom.impl;

import com.selsaren.multiversion.IEpoch;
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
import com.syvirel.pivot.mdx.meta.impl.MdxCubeUtil;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Collection;
import java.util.Collections;

/**
 * <p>
 * A custom function returning the epoch of the current cube for the current tuple.
 * NULL is returned if there is no epoch.
 * </p>
 */
public class CurrentEpochFunction extends AFixedFunction {

	private static final long serialVersionUID = 7879179406480615805L;

	public CurrentEpochFunction() {
		// No argument types follow VALUE, so the function takes no arguments.
		super("_CurrentEpoch", FunctionCategory.Hidden, Syntax.Function, Type.VALUE);
	}
	
	@Override
	public Collection<?> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
		// Retrieve the current cube.
		IMdxCube cube = ((IPlanContext) planner.getContext()).getCube();
		
		IEpoch epoch = MdxCubeUtil.getEpoch(cube, ((IPlanContext) planner.getContext()).getTuple());
		
		// The result is never empty: it is the epoch wrapped by Collections.singleton, or
		// FunctionUtil.NULL_SINGLETON_COLLEC when getEpoch returns null.
		return epoch == null ? FunctionUtil.NULL_SINGLETON_COLLEC : Collections.singleton(epoch);
	}

	@Override
	public IEpoch evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
		// Retrieve the current cube.
		IMdxCube cube = ((IEvaluationContext) evaluator.getContext()).getCube();
		
		// Unlike plan, a null epoch is returned as it is.
		return MdxCubeUtil.getEpoch(cube, ((IEvaluationContext) evaluator.getContext()).getTuple());
	}
	
	/**
	 * An empty dependency is reported because the result comes only from the context, not from any
	 * argument expression.
	 */
	@Override
	public <R extends IExpressionDependency> R computeDependency(
		IFunctionCall call,
		IExpressionDependencyVisitor<R> visitor) throws MdxException {
		// No dependency
		return visitor.getEmptyDependency();
	};
}
