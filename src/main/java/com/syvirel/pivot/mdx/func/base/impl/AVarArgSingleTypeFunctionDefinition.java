package com.syvirel.pivot.mdx.func.base.impl;

import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IMatchResult;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Arrays;

/**
 * Base implementation of variable argument functions for which parameters are of single {@link Type}.
 * <p>
 * Every passed sub-expression must be convertible to the parameter type,
 * otherwise the match fails.
 *
 */
public abstract class AVarArgSingleTypeFunctionDefinition extends AFunctionDefinition {

	/** The argument type */
	protected final Type argType;
	
	/** True if an empty signature should be handled as well */
	protected final boolean allowEmptySignature;
	
	/**
	 * Constructor
	 * 
	 * @param name
	 *            Name
	 * @param category
	 *            Function category
	 * @param syntax
	 *            Syntax of the function
	 * @param resultType
	 *            Result type
	 * @param argType
	 *            The argument type
	 * @param allowEmptySignature
	 * 			  True if an empty signature should be handled as well.
	 */
	public AVarArgSingleTypeFunctionDefinition(String name, FunctionCategory category, Syntax syntax, Type resultType, Type argType, boolean allowEmptySignature) {
		super(name, category, syntax, resultType);
		this.argType = argType;
		this.allowEmptySignature = allowEmptySignature;
	}
    
    /* (non-Javadoc)
	 * @see com.syvirel.pivot.mdx.statement.IFunctionDefinition#getParametersSignature()
	 */
    @Override
	public String getParametersSignature() {
    	StringBuilder sb = new StringBuilder();
    	
    	// Brackets mark the whole list as optional when zero arguments are allowed, giving "[t
    	// ...]" rather than "t ...".
    	if (allowEmptySignature){
    		sb.append('[');
    	}
    	sb.append(FunctionUtil.getSignatureName(argType)).append(" ...");
    	if (allowEmptySignature){
    		sb.append(']');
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
        
        // All arguments, including the object, share the one argument type, so the object
        // signature is that type.
        return FunctionUtil.getSignatureName(argType);
    }

    /* (non-Javadoc)
	 * @see com.syvirel.pivot.mdx.statement.IFunctionDefinition#match(com.syvirel.pivot.mdx.statement.Type[])
	 */
    @Override
	public IMatchResult match(Type[] types) {
    	Type[] resultT = types;
    	int totConvCost = 0;
    	
    	// Zero arguments fail unless allowEmptySignature is set. When it is set, an empty input
    	// matches at cost 0 and returns the same empty array.
    	if (!allowEmptySignature && types.length == 0){
    		return MatchResult.FAILED_MATCH;
    	}
    	
    	for (int i = 0; i < types.length; i++) {
    		int convCost = FunctionUtil.conversionCost(types[i], argType);
    		if (convCost < 0){
    			return MatchResult.FAILED_MATCH;
    		} else {
    			// While every cost so far is 0, the caller's array is reused as the result. The
    			// first non-zero cost replaces it once with an array filled with argType, and
    			// afterwards resultT != types prevents refilling.
    			if (convCost != 0 && resultT == types){
	    			resultT = new Type[types.length];
	            	Arrays.fill(resultT, argType);
    			}
    			
    			totConvCost += convCost;
    		}
    	}
    	return new MatchResult(resultT, totConvCost);
    }

	/* (non-Javadoc)
	 * @see com.syvirel.pivot.mdx.func.base.impl.AFunctionDefinition#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (allowEmptySignature ? 1231 : 1237);
		result = prime * result + ((argType == null) ? 0 : argType.hashCode());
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
		if (getClass() != obj.getClass())
			return false;
		AVarArgSingleTypeFunctionDefinition other = (AVarArgSingleTypeFunctionDefinition) obj;
		if (allowEmptySignature != other.allowEmptySignature)
			return false;
		// argType is compared by reference, as Type values are compared elsewhere in this package.
		if (argType != other.argType)
			return false;
		return true;
	}
}
