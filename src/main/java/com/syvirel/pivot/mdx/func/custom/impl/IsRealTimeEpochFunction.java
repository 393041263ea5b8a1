/*
 * Reports whether the current query reads the latest epoch, based on the epoch member of the
 * current tuple and the cube's epoch manager. Planning and evaluation both run the same check, and
 * planning wraps its result in a singleton collection.
 */
package com.syvirel.pivot.mdx.func.custom.impl;

import com.syvirel.pivot.mdx.IExecutionContext;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunction;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.impl.MdxCubeUtil;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Collection;
import java.util.Collections;

/**
 *
 * {@link IFunction} _IsRealTime, determines whether the current query latches latest epoch
 * 
 */
public class IsRealTimeEpochFunction extends AFixedFunction {

	private static final long serialVersionUID = 1318005969698538511L;

	/**
	 * Constructor
	 */
	public IsRealTimeEpochFunction() {
		super("_IsRealTime", FunctionCategory.Hidden, Syntax.Function, Type.BOOLEAN);
	}

	@Override
	public Collection<?> plan(IFunctionCall call, IExpressionPlanner executor) throws MdxException {
		return Collections.singleton(isRealTime((IExecutionContext) executor.getContext()));
	}
	@Override
	public Boolean evaluate(IFunctionCall call, IExpressionEvaluator executor) throws MdxException {
		return isRealTime((IExecutionContext) executor.getContext());
	}
	protected boolean isRealTime(IExecutionContext ctx) {

		IMdxCube cube = ctx.getCube();
		int ordinal = cube.getEpochHierarchyOrdinal();

		// A negative ordinal means the cube has no epoch hierarchy, so every query counts as real
		// time.
		if (ordinal < 0) {
			return true;
		}

		IMdxMember member = ctx.getTuple().getMember(ordinal);

		// Only a branch member can be real time; any other member on the epoch hierarchy yields
		// false.
		if (!MdxCubeUtil.isBranchMember(member)) {
			return false;
		}

		String branch = MdxCubeUtil.getBranch(member);
		// For a branch member, the epoch manager decides by branch name whether the latest epoch
		// is granted.
		return cube.getEpochManager().isLatestEpochGranted(branch);
	}

	@Override
	public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
		// The function takes no arguments, so its dependency is empty.
		return (R) visitor.getEmptyDependency();
	}
}
