/*
 * Implements LevelsCount, giving the number of levels of a hierarchy as a numeric value. The
 * function registers one definition taking a hierarchy argument. That definition folds the count
 * into a literal at resolve time when the argument is a hierarchy expression; otherwise plan
 * gathers the counts of every planned hierarchy and evaluate reads the count of the one evaluated
 * hierarchy.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.IHierarchyExpression;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.statement.impl.Literal;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Implementation of the MDX LevelsCount function on hierarchy.
 *
 */
public class LevelsCountFunction extends AFunction {

	private static final long serialVersionUID = -9176643073875961707L;

	/**
	 * Constructor
	 */
	public LevelsCountFunction() {
		super("LevelsCountFunction");
		// The single registered definition takes a HIERARCHY argument.
		registerDefinition(new LevelsCountFunctionDefinition(Type.HIERARCHY));
	}

	/**
	 * Definition for {@link LevelsCountFunction}
	 *
	 */
	public static class LevelsCountFunctionDefinition extends AFixedFunctionDefinition {

		/**
		 * Constructor
		 *
		 * @param argType
		 */
		public LevelsCountFunctionDefinition(Type argType) {
			super("LevelsCountFunction", FunctionCategory.Value, Syntax.Method, Type.NUMERIC, argType);
		}

		@Override
		public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {
			// A hierarchy expression already names its hierarchy, so the count is constant and is
			// replaced by a literal, with no planning or evaluation needed later.
			if (arguments.get(0) instanceof IHierarchyExpression) {
				return Literal
						.createValue((((IMdxHierarchy) ((IHierarchyExpression) arguments.get(0)).getOlapElement())
								.getLevelCount()));
			} else {
				// Any other argument expression keeps the default resolution.
				return super.resolve(arguments, resolver);
			}
		}

		@Override
		public Collection<?> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
			// A set, so hierarchies with the same level count give one value; unlike other
			// functions here, an empty plan yields an empty collection.
			Collection<Integer> results = new HashSet<>();
			for (IMdxHierarchy hier : planner.planHierarchy(getFirstArg(call))) {
				results.add(hier.getLevelCount());
			}
			return results;
		}

		@Override
		public Object evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
			return evaluator.evaluateHierarchy(getFirstArg(call)).getLevelCount();
		}

		@Override
		public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor)
				throws MdxException {
			// The count is a value that depends only on the hierarchy argument.
			return visitor.toValue(visitor.visitNthArg(call, 0));
		}
	}
}
