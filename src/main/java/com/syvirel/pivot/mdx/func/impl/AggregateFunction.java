/*
 * Defines Aggregate, which takes a set and returns a value, but only takes part in resolution and
 * dependency analysis: evaluate and plan always throw IllegalStateException. Resolution rejects
 * any set that produces the cube's epoch hierarchy. The dependency marks the set as not evaluable
 * as a value.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunction;
import com.syvirel.pivot.mdx.impl.ContextExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * 
 * <p>
 * Aggregate(<Set to Aggregate>)
 * <p>
 * This class is not intended to be evaluated or planned directly. Its
 * resolve() rejects sets that produce the epoch hierarchy.
 * 
 */
public class AggregateFunction extends AFixedFunction {

	/** Serial Version UID */
	private static final long serialVersionUID = 461804624478998336L;

	public AggregateFunction() {
		super("Aggregate", FunctionCategory.Statistical, Syntax.Function, Type.VALUE, Type.SET);
	}

	@Override
	public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {
		IMdxCube cube = resolver.getContext().getCube();
		IExpression setExpression = arguments.get(0);
		// The dependency visitor is sized to the cube's hierarchy count and reports which
		// hierarchy ordinals the set expression produces.
		IExpressionDependency dep = setExpression.accept(new ContextExpressionDependencyVisitor(cube.getHierarchyCount()));

		// binarySearch needs the produced ordinals in ascending order; for example, with produced
		// {0, 3, 5} and epoch ordinal 3, it returns index 1, and the call is rejected.
		if (Arrays.binarySearch(dep.getProducedHierarchies(), cube.getEpochHierarchyOrdinal()) > -1) {
			IMdxHierarchy h = cube.getHierarchy(cube.getEpochHierarchyOrdinal());
			// The error carries the epoch hierarchy's name and the text of the offending set
			// expression.
			throw new MdxException("activepivot-mdx", "ERR_AGGREGATE_AS_OF_TIME", h.getName(), setExpression.toString());
		}

		// Sets that do not touch the epoch hierarchy go through the standard resolution.
		return super.resolve(arguments, resolver);
	}

	@Override
	public Object evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
		throw new IllegalStateException();
	}

	

	@Override
	public Collection<?> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
		// Not intended to be planned.
		throw new IllegalStateException();
	}

	@Override
	public <R extends IExpressionDependency> R computeDependency(IFunctionCall call,
			IExpressionDependencyVisitor<R> visitor) throws MdxException {
		// Dependency analysis can still walk the set argument, but it flags the result as not
		// computable as a plain value.
		return visitor.cannotBeEvaluatedAsValue(visitor.visitNthArg(call, 0));
	}

}
