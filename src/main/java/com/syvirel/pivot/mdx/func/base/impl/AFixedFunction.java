/*
 * Builds functions that own exactly one definition, created in the constructor through an
 * overridable factory and registered once. The inner adapter forwards resolve, plan, evaluate and
 * computeDependency from the definition back to the enclosing function, so subclasses implement
 * behaviour on the function itself. The registerDefinition override rejects any second
 * registration, which keeps the function and its unique definition one to one.
 */
package com.syvirel.pivot.mdx.func.base.impl;

import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.IFunctionDefinition;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Collection;
import java.util.List;

/**
 * 
 * A function with one {@link IFunctionDefinition}.
 * Sub-class must implement plan, evaluate and computeDependency.
 *
 */
public abstract class AFixedFunction extends AFunction {

	private static final long serialVersionUID = 8305658566256237705L;
	/**
	 * The sole registered definition; calls resolved through it run this function's plan, evaluate
	 * and computeDependency.
	 */
	protected final IFunctionDefinition uniqueDefinition;

	public AFixedFunction(String name, FunctionCategory category, Syntax syntax, Type resultType, Type... argTypes) {
		super(name);
		// createFunctionDefinition is called from this constructor, so an override runs before the
		// subclass constructor body and cannot rely on subclass fields.
		this.uniqueDefinition = createFunctionDefinition(name, category, syntax, resultType, argTypes);
		// Assignment comes before registration so the field is set even if registration throws;
		// the override below makes this the only accepted definition.
		registerDefinition(uniqueDefinition);
	}

	protected IFunctionDefinition createFunctionDefinition(String name, FunctionCategory category, Syntax syntax, Type resultType, Type... argTypes) {
		return new FixedFunctionSingleDefinition(name, category, syntax, resultType, argTypes);
	}

	public IFunctionDefinition getUniqueDefinition() {
		return uniqueDefinition;
	}

	@Override
	protected void registerDefinition(IFunctionDefinition definition) {
		// A second registration, whether from a subclass constructor or later, throws
		// IllegalStateException with no message.
		if (!definitions.isEmpty()) {
			throw new IllegalStateException();
		}
		super.registerDefinition(definition);
	}

	/**
	 * Default resolution wraps the arguments unchanged in a call bound to the unique definition;
	 * the adapter reaches this through its own resolve.
	 */
	public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {
		return new FunctionCall(uniqueDefinition, arguments);
	}

	public abstract Collection<?> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException;

	public abstract Object evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException;

	public abstract <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException;

	/**
	 * Positional accessors, with index 0 as the first listed argument; the call must have at least
	 * that many arguments.
	 */
	protected static IExpression getFirstArg(IFunctionCall call) {
		return call.getArgs().get(0);
	}

	protected static IExpression getSecondArg(IFunctionCall call) {
		return call.getArgs().get(1);
	}

	protected static IExpression getThirdArg(IFunctionCall call) {
		return call.getArgs().get(2);
	}

	/**
	 * Adapts the enclosing AFixedFunction to a IFunctionDefinition.
	 *
	 */
	protected class FixedFunctionSingleDefinition extends AFixedFunctionDefinition {

		/**
		 * Matching, signatures and equality come from AFixedFunctionDefinition, while the four
		 * behaviours below delegate to the enclosing function.
		 */
		public FixedFunctionSingleDefinition(String name, FunctionCategory category, Syntax syntax, Type resultType, Type... argTypes) {
			super(name, category, syntax, resultType, argTypes);
		}

		@Override
		public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {
			// Because of this forwarding, overriding resolve on the function changes how every
			// call to its definition is resolved.
			return AFixedFunction.this.resolve(arguments, resolver);
		}

		@Override
		public Collection<?> plan(IFunctionCall call, IExpressionPlanner executor) throws MdxException {
			return AFixedFunction.this.plan(call, executor);
		}

		@Override
		public Object evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
			return AFixedFunction.this.evaluate(call, evaluator);
		}
		
		@Override
		public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
			return AFixedFunction.this.computeDependency(call, visitor);
		}

	}
}
