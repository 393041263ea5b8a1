package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.ARewriteFixedFunction;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.List;

/**
 * Navigation function which is resolved by rewriting it into another expression.
 * 
 */
public abstract class RewriteToLeadFunction extends ARewriteFixedFunction {

	private static final long serialVersionUID = 7382141207705667942L;

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            Definition name
	 * @param syntax
	 *            Definition syntax
	 * @param resultType
	 *            Result type
	 * @param argTypes
	 *            Argument types
	 */
	public RewriteToLeadFunction(String name, Syntax syntax, Type resultType, Type... argTypes) {
		// Every rewritten function is filed as Navigation; subclasses choose only name, syntax and
		// types.
		super(name, FunctionCategory.Navigation, syntax, resultType, argTypes);
	}

	/**
	 * Rewrite the function call into the expression that will be resolved instead.
	 * 
	 * @param arguments
	 *            Arguments
	 * @return Rewritten expression
	 * @throws MdxException
	 *             If an error occurs when creating result
	 */
	protected abstract IExpression rewriteToLead(List<IExpression> arguments) throws MdxException;

	// ++ IFunction
	// ---------------------------------------------------------------------

	@Override
	public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {
		// The call itself is never resolved. The arguments are rewritten, and only the rewritten
		// expression goes to the resolver, whose result is returned.
		return resolver.resolve(rewriteToLead(arguments));
	}

	// -- IFunction
	// ---------------------------------------------------------------------
}
