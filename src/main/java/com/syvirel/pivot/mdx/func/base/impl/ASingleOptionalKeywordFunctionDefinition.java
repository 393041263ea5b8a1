package com.syvirel.pivot.mdx.func.base.impl;

import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionKeyword;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.List;

/**
 * Base implementation of function definitions having one optional argument,
 * which is a keyword placed as the last argument.
 *
 */
public abstract class ASingleOptionalKeywordFunctionDefinition extends ASingleOptionalArgFunctionDefinition {

    /** Keyword to match for the expression to be valid */
    protected final IFunctionKeyword keyword;

	/**
	 * Constructor, for a function that specifies its parameters types, along with a keyword as last argument.
	 *
	 * @param name
	 *            Function name
	 * @param category
	 *            Category of the function, used by function registry
	 * @param keyword
	 *            keyword to match
	 * @param syntax
	 *            Syntax of the function
	 * @param resultType
	 *            Result type
	 * @param argTypes
	 *            Fixed list of non-optional argument types plus the optional 
	 *            argument type, which must be the keyword type.
     */
    public ASingleOptionalKeywordFunctionDefinition(String name, FunctionCategory category, IFunctionKeyword keyword, Syntax syntax, Type resultType, Type... argTypes) {
        super(name, category, syntax, resultType, argTypes);
        // The last declared type must be KEYWORD, or construction fails with
        // IllegalArgumentException. An empty argTypes fails here with
        // ArrayIndexOutOfBoundsException. Java requires the super call first, so this check runs
        // after argTypes is stored.
        if (argTypes[argTypes.length - 1] != Type.KEYWORD) {
            throw new IllegalArgumentException("Last argument is not of keyword type: " + argTypes[argTypes.length - 1]);
        }

        // The keyword is not null-checked. hashCode and equals both handle a null keyword.
        this.keyword = keyword;
    }
    
	/* (non-Javadoc)
	 * @see com.syvirel.pivot.mdx.func.base.impl.ASingleOptionalArgFunctionDefinition#getParametersSignature()
	 */
	@Override
	public String getParametersSignature() {
		boolean firstArgIsObject = (syntax == Syntax.Method) || (syntax == Syntax.Property);

        int start = 0;
        if (firstArgIsObject) {
            start = 1;
        }
        if (start >= argTypes.length) {
            return "(none)";
        }

        StringBuilder sb = new StringBuilder();
        for (int i = start; i < argTypes.length; i++) {
        	if (i == argTypes.length - 1) {
        		sb.append('[');
        	}
        	
            if (i > start) {
                sb.append(", ");
            }
            
            // The keyword slot prints the keyword's key instead of the KEYWORD type name. For
            // example, types a and KEYWORD with key k print "a[, k]".
            if (i == argTypes.length - 1) {
        		sb.append(keyword.key()).append(']');
        	} else {
        		sb.append(FunctionUtil.getSignatureName(argTypes[i]));
        	}
        }
        return sb.toString();
	}

	/* (non-Javadoc)
	 * @see com.syvirel.pivot.mdx.func.base.impl.AFunctionDefinition#resolve(java.util.List, com.syvirel.pivot.mdx.IExpressionResolver)
	 */
	@Override
	public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {
		// The keyword is checked only when the optional last argument is present, that is, when
		// the argument count equals the declared count. The check runs before the inherited
		// resolution.
		if (arguments.size() == argTypes.length) {
			FunctionUtil.matchKeyword(arguments.get(argTypes.length - 1),
		            resolver.getContext(),
		            this.keyword,
		            this.name);
		}
		
		return super.resolve(arguments, resolver);
	}

	
	/* (non-Javadoc)
	 * @see com.syvirel.pivot.mdx.func.base.impl.ASingleOptionalArgFunctionDefinition#hashCode()
	 */
    @Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// The keyword is part of identity, so definitions that differ only in keyword are neither
		// equal nor guaranteed the same hash.
		result = prime * result + ((keyword == null) ? 0 : keyword.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see com.syvirel.pivot.mdx.func.base.impl.ASingleOptionalArgFunctionDefinition#equals(java.lang.Object)
	 */
    @Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		ASingleOptionalKeywordFunctionDefinition other = (ASingleOptionalKeywordFunctionDefinition) obj;
		if (keyword == null) {
			if (other.keyword != null)
				return false;
		} else if (!keyword.equals(other.keyword))
			return false;
		return true;
	}
    
    

 
}
