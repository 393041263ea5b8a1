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
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Collection;
import java.util.List;

/**
 * This abstract class implements an {@link IFunction} with a <a
 * href="http://en.wikipedia.org/wiki/Fixed_arity">fixed arity</a>, and for
 * which evaluation is not defined.
 * <p>
 * This type of function must be able to rewrite its expression {@link IFunctionCall}
 * expression by overriding the {@link #resolve(List, IExpressionResolver)} method.
 * Neither evaluation nor dependency analysis are defined.
 */
public abstract class ARewriteFixedFunction extends AFixedFunction {

	/** Serial version UID */
	private static final long serialVersionUID = 8821379359516663960L;
	
	/**
	 * Constructor, for a function that specifies its parameter types.
	 * 
	 * @param name Function name
	 * @param category Category of the function, used by function registry
	 * @param syntax Syntax of the function
	 * @param resultType Result type
	 * @param argTypes Fixed list of argument types.
	 */
	public ARewriteFixedFunction(String name, FunctionCategory category, Syntax syntax, Type resultType, Type... argTypes) {
		// Argument types go to AFixedFunction as given, so this function's arity is fixed by the
		// length of argTypes.
		super(name, category, syntax, resultType, argTypes);
	}
	
	
    /**
     * Rewrite this function in terms of other functions, constants, levels, measures, etc. If an expression is
     * resolved better once given the context, then returned modified expression, for example return a better matching
     * function. Failure to resolve correctly must throw an {@link MdxException}.
     * <p>
     * Note: Method to override.
     * 
     * @param args the argument expressions
     * @param resolver the resolver to use
     * 
     * @return IExpression the resolved expression
     * 
     * @throws MdxException if the resolver fails to find an appropriate expression.
     */
    public abstract IExpression resolve(List<IExpression> args, IExpressionResolver resolver) throws MdxException;
    
    /**
     * Note: method not implemented.
     */
    @Override
	public final Collection<?> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
		// Always throws. This function is meant to be replaced by the expression its resolve
		// method returns, so a call that reaches planning was never rewritten. The message holds
		// the call's string form.
		throw new IllegalStateException(call.toString());
	}

    /**
     * Note: method not implemented.
     */
	@Override
	public final Object evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
		// Always throws, for the same reason as plan. It is final, so subclasses cannot give a
		// rewrite function its own evaluation.
		throw new IllegalStateException(call.toString());
	}

    /**
     * Note: method not implemented.
     */
	@Override
	public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
		// Also always throws, but it is not final, so a subclass may still supply dependency
		// analysis.
		throw new IllegalStateException(call.toString());
	}

}
