/*
 * Base for MDX property functions over dimensions, hierarchies, levels or members. It registers
 * one fixed definition per accepted argument type, all sharing the function name and result type.
 * Each definition is an inner class that calls back into the outer hooks with its own input type.
 * `resolve` folds an OLAP element expression into a literal when `createLiteral` yields one.
 * `plan` gathers `planElement` values for every planned element. `evaluate` uses
 * `evaluateElement`, or `nullElementValue` when the argument evaluates to null.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.IPlanContext;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.ResultFlag;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.meta.IMdxOlapElement;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.ILiteral;
import com.syvirel.pivot.mdx.statement.IOlapElementExpression;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Generic implementation to create MDX function linked to properties of dimensions, 
 * hierarchies, levels or members
 */
public abstract class AOlapElementPropertyFunction<R> extends AFunction {
	private static final long serialVersionUID = 8843750758780677791L;
	
	/**
	 * Kept alongside the per-definition result types, which are passed the same value.
	 */
	protected final Type resultType;
	
	public AOlapElementPropertyFunction(final String functionName, final Type resultType, final Type ...types) {
		super(functionName);
		this.resultType = resultType;

		// A null varargs array registers no definition. Types checked before a bad one in the
		// array are already registered when the exception is thrown.
		if(null != types) {
			for(int i = 0; i < types.length;i++) {
				// Only the four OLAP element kinds are accepted; any other type throws
				// `IllegalStateException`.
				assertOlapElement(types[i]);

				registerDefinition(
					new OlapElementPropertyFunctionDefinition(functionName, 
							resultType, 
							types[i]));
			}
		}
	}
	
	protected static void assertOlapElement(final Type t) {
		switch(t) {
			case DIMENSION:
			case HIERARCHY:
			case LEVEL:
			case MEMBER:
				break;
			default:
				throw new IllegalStateException();
		}
	}

	/**
	 * Returning null declines constant folding for that element, and resolution then falls back to
	 * the definition's default.
	 */
	protected abstract ILiteral<R> createLiteral(final Type type, final IMdxOlapElement olapElement) throws MdxException;
	
	/**
	 * By default planning computes the same value as evaluation; subclasses can override this to
	 * return a different value at plan time, such as null for ranges.
	 */
	protected R planElement(final Type type, final IMdxOlapElement olapElement) throws MdxException {
		return evaluateElement(type, olapElement);
	}
	
	/**
	 * Called by `evaluate` when the argument evaluates to null, so each subclass chooses between a
	 * null-like value and an error per argument type.
	 */
	protected abstract R nullElementValue(final Type type, IFunctionCall call)throws MdxException;
	
	protected abstract R evaluateElement(final Type type, final IMdxOlapElement olapElement)throws MdxException;
	
	/**
	 * The class is non-static so each definition can reach the outer function's hooks through
	 * `AOlapElementPropertyFunction.this`.
	 */
	protected class OlapElementPropertyFunctionDefinition extends AFixedFunctionDefinition {
		public OlapElementPropertyFunctionDefinition(final String functionName, 
				final Type resultType, 
				final Type inputType) {
			
			super(functionName, FunctionCategory.Metadata, Syntax.Property, resultType, inputType);
		}

		@Override
		public IExpression resolve(List<IExpression> arguments,IExpressionResolver resolver) throws MdxException {
			
			final IExpression first = arguments.get(0);
			if (first instanceof IOlapElementExpression) {
				IMdxOlapElement mdxOlapElement = ((IOlapElementExpression)first).getOlapElement();
				// `argTypes[0]` is the input type this definition was registered with, letting one
				// hook implementation branch on dimension, hierarchy, level or member.
				ILiteral<R> literal = AOlapElementPropertyFunction.this.createLiteral(this.argTypes[0], mdxOlapElement);
				if(null != literal) {
					return literal;
				}
			}
			
			return super.resolve(arguments, resolver);
		}
		
		@Override
		public Collection<R> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
			((IPlanContext)planner.getContext()).set(ResultFlag.EXACT_MATCH, true);
			// The set removes duplicate values, so two elements with the same property value give
			// one entry.
			final Set<R> results = new HashSet<R>();
			
			for(IMdxOlapElement olapElt:planner.planType(getFirstArg(call), this.argTypes[0], IMdxOlapElement.class)) {
				// A null element means no value can be planned, so the whole plan collapses to the
				// null singleton.
				if(olapElt == null) {
					return FunctionUtil.getNullSingletonCollection();
				}
				// `planElement` may return null, and `HashSet` stores it as an ordinary entry.
				results.add(AOlapElementPropertyFunction.this.planElement(this.argTypes[0], olapElt));
			}
			
			return results;
		}
		@Override
		public R evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
			final IMdxOlapElement olapElement = evaluator.evaluateType(getFirstArg(call), this.argTypes[0],IMdxOlapElement.class);
			if(olapElement == null) {
				return AOlapElementPropertyFunction.this.nullElementValue(this.argTypes[0], call);
			}
			return AOlapElementPropertyFunction.this.evaluateElement(this.argTypes[0], olapElement);
		}
		
		@Override
		public <T extends IExpressionDependency> T computeDependency(IFunctionCall call,IExpressionDependencyVisitor<T> visitor) throws MdxException {
			// The result depends only on the single OLAP element argument, taken as a value.
			return visitor.toValue(visitor.visitNthArg(call,0));
		}
	}
}
