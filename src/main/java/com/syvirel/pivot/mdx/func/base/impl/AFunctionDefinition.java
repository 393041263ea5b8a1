/*
 * Holds what every function definition shares: name, category, syntax and result type, all fixed
 * at construction. By default, resolution wraps the arguments in a FunctionCall bound to this
 * definition. Equality requires the same concrete class and equal values of those four fields, and
 * hashCode is built from the same fields.
 */
package com.syvirel.pivot.mdx.func.base.impl;

import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.IFunctionDefinition;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.List;

public abstract class AFunctionDefinition implements IFunctionDefinition {

	protected final Type resultType;
	protected final String name;
	protected final Syntax syntax;
	protected final FunctionCategory category;

	/**
	 * No null checks are made; hashCode and equals treat null fields explicitly.
	 */
	public AFunctionDefinition(String name, FunctionCategory category, Syntax syntax, Type resultType) {
		this.name = name;
		this.syntax = syntax;
		this.category = category;
		this.resultType = resultType;
	}

	public FunctionCategory getCategory() {
		return category;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Function definition(name=");
		sb.append(name).append(", syntax=").append(syntax).append(", resultType=").append(resultType).append(')');
		return sb.toString();
	}

	@Override
	public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {
		// Subclasses override this to fold or rewrite calls, as
		// ABasicOperatorValueFunctionDefinition does with literal operands.
		return new FunctionCall(this, arguments);
	}

	@Override
	public Type getResultType() {
		return resultType;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Syntax getSyntax() {
		return syntax;
	}

	/**
	 * Positional accessors; the call must have at least as many arguments as the index requested.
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

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each field contributes 0 when null, matching the null handling in equals.
		result = prime * result + ((category == null) ? 0 : category.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((resultType == null) ? 0 : resultType.hashCode());
		result = prime * result + ((syntax == null) ? 0 : syntax.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class comparison, so instances of two different subclasses are never equal even
		// with identical fields.
		if (getClass() != obj.getClass())
			return false;
		AFunctionDefinition other = (AFunctionDefinition) obj;
		// Category, result type and syntax are compared by reference, while name uses equals.
		if (category != other.category)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (resultType != other.resultType)
			return false;
		if (syntax != other.syntax)
			return false;
		return true;
	}

}
