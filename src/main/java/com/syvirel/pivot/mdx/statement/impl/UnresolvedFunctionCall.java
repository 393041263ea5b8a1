package com.syvirel.pivot.mdx.statement.impl;

import com.syvirel.pivot.mdx.IExpressionVisitor;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.FunctionCall;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IUnresolvedFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.List;

/**
 * The standard implementation of {@link IUnresolvedFunctionCall}.
 */
public class UnresolvedFunctionCall extends AExpression implements IUnresolvedFunctionCall {

	/** Function name */
	protected final String name;

	/** Arguments (kept as given: the parser adds the object of a method call to it) */
	protected final List<IExpression> arguments;

	/** How the call is written */
	protected final Syntax syntax;

	/**
	 * Constructor.
	 * @param name function name
	 * @param arguments arguments (for methods and properties, the object comes first)
	 * @param syntax how the call is written
	 */
	public UnresolvedFunctionCall(String name, List<IExpression> arguments, Syntax syntax) {
		this.name = name;
		// The list is stored by reference. Later changes to it show through getArguments, toMdx,
		// equals and hashCode.
		this.arguments = arguments;
		this.syntax = syntax;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public List<IExpression> getArguments() {
		return arguments;
	}

	@Override
	public Syntax getSyntax() {
		return syntax;
	}

	@Override
	public Type getType() {
		// Not resolved yet
		return Type.UNDEFINED;
	}

	@Override
	public <R> R accept(IExpressionVisitor<R> visitor) throws MdxException {
		return visitor.visit(this);
	}

	@Override
	public String toMdx() {
		// A property without object is a bare function name, e.g. "Now"
		if (syntax == Syntax.Property && arguments.isEmpty()) {
			return name;
		}
		return FunctionCall.toMdx(syntax, name, arguments);
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals. Because the list's hash changes with its contents,
		// the arguments must not change while the call sits in a hash-based collection.
		int result = name == null ? 0 : name.hashCode();
		result = 31 * result + (syntax == null ? 0 : syntax.hashCode());
		result = 31 * result + (arguments == null ? 0 : arguments.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof UnresolvedFunctionCall)) {
			return false;
		}
		UnresolvedFunctionCall other = (UnresolvedFunctionCall) obj;
		return syntax == other.syntax
				&& (name == null ? other.name == null : name.equals(other.name))
				&& (arguments == null ? other.arguments == null : arguments.equals(other.arguments));
	}

}
