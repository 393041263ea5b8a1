/*
 * Describes function definitions whose trailing arguments are optional: the first nonOptionalArgs
 * arguments are required, and later ones may be left off the end or passed as EMPTY_ARG
 * placeholders. match checks the argument count against both bounds, sums conversion costs over
 * the supplied arguments and reports the types actually used for this call. The parameter
 * signature wraps each optional argument in nested brackets, and equality also compares the
 * argument types and the required count.
 */
package com.syvirel.pivot.mdx.func.base.impl;

import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IMatchResult;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Arrays;

public abstract class AOptionalArgumentsInSerieFunctionDefinition extends AFunctionDefinition {

	protected final Type[] argTypes;
	/**
	 * Number of leading required arguments; every index from this value on may be absent or
	 * EMPTY_ARG.
	 */
	protected final int nonOptionalArgs;

	public AOptionalArgumentsInSerieFunctionDefinition(String name, FunctionCategory category, Syntax syntax, Type resultType, int nonOptionalArgs, Type... argTypes) {
		super(name, category, syntax, resultType);
		// The array is kept as given; unlike AFixedFunctionDefinition, null is not replaced.
		this.argTypes = argTypes;
		this.nonOptionalArgs = nonOptionalArgs;
	}

	@Override
	public String getParametersSignature() {
		boolean firstArgIsObject = syntax == Syntax.Method || syntax == Syntax.Property;
		int start = firstArgIsObject ? 1 : 0;
		if (start >= argTypes.length) {
			return "(none)";
		}

		StringBuilder sb = new StringBuilder();
		for (int i = start; i < argTypes.length; i++) {
			// Each optional argument opens a bracket before its separator, e.g. types A, B, C with
			// one required argument and Function syntax give "A[, B[, C" and then the loop below
			// adds "]]".
			if (i >= nonOptionalArgs) {
				sb.append('[');
			}

			if (i > start) {
				sb.append(", ");
			}
			sb.append(FunctionUtil.getSignatureName(argTypes[i]));
		}

		// One closing bracket for each optional formal argument, closing all nested brackets at
		// the end.
		for (int i = nonOptionalArgs; i < argTypes.length; i++) {
			sb.append(']');
		}
		return sb.toString();
	}

	public String getObjectSignature() {
		boolean firstArgIsObject = syntax == Syntax.Method || syntax == Syntax.Property;
		if (!firstArgIsObject) {
			return null;
		}
		return FunctionUtil.getSignatureName(argTypes[0]);
	}

	@Override
	public IMatchResult match(Type[] types) {
		// The number of arguments must lie between the required count and the formal count, e.g.
		// one to three arguments for three formals with one required.
		if (types.length < nonOptionalArgs || types.length > argTypes.length) {
			return MatchResult.FAILED_MATCH;
		}

		Type[] typeResult = new Type[types.length]; // IArgument types may differ from formal types.
		int totConv = 0;
		for (int i = 0; i < types.length; i++) {
			// An EMPTY_ARG placeholder at index nonOptionalArgs or later costs nothing and
			// stays EMPTY_ARG in the result instead of taking the formal type.
			if (i >= nonOptionalArgs && types[i] == Type.EMPTY_ARG) {
				typeResult[i] = Type.EMPTY_ARG;
			} else {
				int conv = FunctionUtil.conversionCost(types[i], argTypes[i]);
				if (conv < 0) {
					return MatchResult.FAILED_MATCH;
				}
				totConv += conv;
				typeResult[i] = argTypes[i];
			}
		}
		// A fresh result is built every time, sized to the supplied arguments rather than the
		// formal list.
		return new MatchResult(typeResult, totConv);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + Arrays.hashCode(argTypes);
		// The required count is part of identity, so the same types with a different number of
		// required arguments form a distinct definition.
		result = prime * result + nonOptionalArgs;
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
		AOptionalArgumentsInSerieFunctionDefinition other = (AOptionalArgumentsInSerieFunctionDefinition) obj;
		if (!Arrays.equals(argTypes, other.argTypes))
			return false;
		if (nonOptionalArgs != other.nonOptionalArgs)
			return false;
		return true;
	}

}
