/*
 * Describes function definitions with a fixed-length argument list. match compares the argument
 * types position by position and sums their conversion costs, which AFunction uses to rank
 * competing definitions. Signature and text renderings depend on the syntax, and equality adds the
 * argument types to the fields compared by AFunctionDefinition.
 */
package com.syvirel.pivot.mdx.func.base.impl;

import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IMatchResult;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Arrays;

public abstract class AFixedFunctionDefinition extends AFunctionDefinition {

	/**
	 * Prebuilt zero-cost result, reused by match whenever every argument converts at no cost, so
	 * exact matches allocate nothing.
	 */
	protected final MatchResult succesfulMatch;
	protected final Type[] argTypes;

	public AFixedFunctionDefinition(String name, FunctionCategory category, Syntax syntax, Type resultType, Type... argTypes) {
		super(name, category, syntax, resultType);
		// A null array is treated as a definition with no arguments.
		this.argTypes = argTypes == null ? new Type[0] : argTypes;
		succesfulMatch = new MatchResult(argTypes, 0);
	}

	@Override
	public String getParametersSignature() {
		// For Method and Property syntax the first argument is the object the function applies to,
		// so it is left out here and reported by getObjectSignature instead; if it is the only
		// argument, the result is "(none)".
		boolean firstArgIsObject = syntax == Syntax.Method || syntax == Syntax.Property;
		int start = firstArgIsObject ? 1 : 0;
		if (start >= argTypes.length) {
			return "(none)";
		}

		StringBuilder sb = new StringBuilder();
		for (int i = start; i < argTypes.length; i++) {
			if (i > start) {
				sb.append(", ");
			}
			sb.append(FunctionUtil.getSignatureName(argTypes[i]));
		}
		return sb.toString();
	}

	public String getObjectSignature() {
		boolean firstArgIsObject = syntax == Syntax.Method || syntax == Syntax.Property;
		// Other syntaxes have no object argument; for Method and Property at least one argument
		// type must exist.
		if (!firstArgIsObject) {
			return null;
		}
		return FunctionUtil.getSignatureName(argTypes[0]);
	}

	@Override
	public String toString() {
		// For example, Infix syntax with name "+" and two argument types renders as the result
		// type, then " <- {", the first type, " + ", the second type and "}".
		StringBuilder sb = new StringBuilder().append(resultType).append(" <- {");
		switch (syntax) {
		case Prefix:
			sb.append(' ').append(name);
			printTypesList(argTypes, sb);
			break;
		case Function:
			sb.append(name).append('(');
			printTypesList(argTypes, sb).append(')');
			break;

		case Infix: {
			// only defined for binary operators
			printTypes(argTypes, sb, 0, ' ' + name + ' ');
			break;
		}
		case Parentheses:
			sb.append('(');
			printTypesList(argTypes, sb).append(')');
			break;
		case Braces:
			sb.append('{');
			printTypesList(argTypes, sb).append('}');
			break;
		case Property:
			// A property is rendered after its argument list, e.g. the object type followed by "."
			// and the name.
			printTypesList(argTypes, sb).append('.').append(name);
			break;
		case Method:
			sb.append(argTypes[0]).append('.');
			sb.append(name).append('(');
			printTypes(argTypes, sb, 1, ", ").append(')');
			break;
		default:
			// Unlisted syntaxes use the parent's text, which has no braces.
			return super.toString();
		}
		return sb.append('}').toString();
	}

	protected static StringBuilder printTypesList(Type[] types, StringBuilder sb) {
		return printTypes(types, sb, 0, ", ");
	}

	protected static StringBuilder printTypes(Type[] types, StringBuilder sb, int from, String inFix) {
		for (int i = from; i < types.length; i++) {
			if (i > from) {
				sb.append(inFix);
			}
			sb.append(types[i]);
		}
		return sb;
	}

	@Override
	public IMatchResult match(Type[] types) {
		// The argument count must match exactly; a negative cost at any position means that type
		// cannot convert, so the whole match fails, e.g. costs 0 and 2 give a result with total
		// cost 2.
		if (types.length != argTypes.length) {
			return MatchResult.FAILED_MATCH;
		}
		int totConv = 0;
		for (int i = 0; i < types.length; i++) {
			int conv = FunctionUtil.conversionCost(types[i], argTypes[i]);
			if (conv < 0) {
				return MatchResult.FAILED_MATCH;
			}
			totConv += conv;
		}

		return totConv == 0 ? succesfulMatch : new MatchResult(argTypes, totConv);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Argument types join the parent's hash, which keeps hashCode consistent with equals
		// below.
		result = prime * result + Arrays.hashCode(argTypes);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		AFixedFunctionDefinition other = (AFixedFunctionDefinition) obj;
		if (!Arrays.equals(argTypes, other.argTypes))
			return false;
		return true;
	}

}
