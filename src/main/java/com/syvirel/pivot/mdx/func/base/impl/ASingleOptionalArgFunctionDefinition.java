package com.syvirel.pivot.mdx.func.base.impl;

import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IMatchResult;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Arrays;

/**
 * Base implementation of function definitions having one optional argument.
 *
 */
public abstract class ASingleOptionalArgFunctionDefinition extends AFunctionDefinition {

	/** Array of the expected argument types. */
    protected final Type[] argTypes;
 
    /**
	 * Constructor, for a function that specifies its parameter types.
	 * <p>
	 * The parameter types argTypes represent a list params [type1, type2, ...,
	 * typeN], where typeN is optional. Passed expressions can have signature
	 * (type1, type2, ..., typeN-1) or (type1, type2, ..., typeN).
	 *
	 * @param name
	 *            Function name
	 * @param category
	 *            Category of the function, used by function registry
	 * @param syntax
	 *            Syntax of the function
	 * @param resultType
	 *            Result type
	 * @param argTypes
	 *            Fixed list of non-optional argument types plus the optional 
	 *            argument type.
	 */
    public ASingleOptionalArgFunctionDefinition(String name, FunctionCategory category, Syntax syntax, Type resultType, Type... argTypes) {
        super(name, category, syntax, resultType);

        // The varargs array is stored by reference, not copied. Its last entry is the optional
        // argument type.
        this.argTypes = argTypes;
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syvirel.pivot.mdx.statement.IFunctionDefinition#getParametersSignature()
	 */
    @Override
	public String getParametersSignature() {
        // With Method or Property syntax, argTypes[0] is the object the function is applied to, so
        // it is left out of the parameter list.
        boolean firstArgIsObject = (syntax == Syntax.Method) || (syntax == Syntax.Property);

        int start = 0;
        if (firstArgIsObject) {
            start = 1;
        }
        // For example, a Property whose only type is its object prints "(none)".
        if (start >= argTypes.length) {
            return "(none)";
        }

        StringBuilder sb = new StringBuilder();
        for (int i = start; i < argTypes.length; i++) {
        	// The last type is bracketed to mark it optional. The bracket opens before the
        	// separator, so types a, b, c under Function syntax print "a, b[, c]", and a lone
        	// parameter prints "[a]".
        	if (i == argTypes.length - 1) {
        		sb.append('[');
        	}
        	
            if (i > start) {
                sb.append(", ");
            }
            sb.append(FunctionUtil.getSignatureName(argTypes[i]));
            
            if (i == argTypes.length - 1) {
        		sb.append(']');
        	}
        }
        return sb.toString();
    }

	/**
	 * @return the signature name of the object the function applies to, or
	 *         {@code null} if the syntax is neither a method nor a property.
	 */
	public String getObjectSignature() {
        boolean firstArgIsObject = (syntax == Syntax.Method) || (syntax == Syntax.Property);
        if (!firstArgIsObject) {
            return null;
        }
        
        // Assumes argTypes has at least one entry; an empty array throws
        // ArrayIndexOutOfBoundsException here.
        return FunctionUtil.getSignatureName(argTypes[0]);
    }

    /* (non-Javadoc)
	 * @see com.syvirel.pivot.mdx.statement.IFunctionDefinition#match(com.syvirel.pivot.mdx.statement.Type[])
	 */
    @Override
	public IMatchResult match(Type[] types) {
    	// Tests the number of arguments
    	if ((types.length != argTypes.length -1) && (types.length != argTypes.length)) {
    		// Only two counts are accepted: with 3 declared types, 2 or 3 arguments match and any
    		// other count fails.
    		return MatchResult.FAILED_MATCH;
    	}
    	
        // The cost is the sum of the per-argument conversion costs. A single negative cost means
        // that argument cannot be converted, and the whole match fails.
        int totConv = 0;
        for (int i = 0; i < types.length; i++) {
            int conv = FunctionUtil.conversionCost(types[i], argTypes[i]);
            if (conv < 0) {
                return MatchResult.FAILED_MATCH;
            } else {
                totConv += conv;
            }
        }
        
        if (types.length == argTypes.length) {
        	// Usual case
	        return new MatchResult(argTypes, totConv);
        } else {
        	// Apply the conversion only on non optional arguments
        	Type[] t = new Type[types.length];
        	// When the optional argument is omitted, the result lists only the first types.length
        	// declared types, so its length equals the argument count.
        	System.arraycopy(argTypes, 0, t, 0, types.length);
        	return new MatchResult(t, totConv);
        }
    }
    
  
  
	/* (non-Javadoc)
	 * @see com.syvirel.pivot.mdx.func.base.impl.AFunctionDefinition#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// equals compares argTypes by content, so the hash must also be built from the content.
		result = prime * result + Arrays.hashCode(argTypes);
		return result;
	}
	/* (non-Javadoc)
	 * @see com.syvirel.pivot.mdx.func.base.impl.AFunctionDefinition#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// Instances of different subclasses are never equal, even when their fields match.
		if (getClass() != obj.getClass())
			return false;
		ASingleOptionalArgFunctionDefinition other = (ASingleOptionalArgFunctionDefinition) obj;
		if (!Arrays.equals(argTypes, other.argTypes))
			return false;
		return true;
	}

}
