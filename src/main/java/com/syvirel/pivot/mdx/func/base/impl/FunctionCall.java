package com.syvirel.pivot.mdx.func.base.impl;

import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.pivot.mdx.IExpressionVisitor;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.IFunctionDefinition;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.statement.impl.AExpression;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * An instance of this class represents an invocation of an expression function call. Each time a function is used in a
 * query then a FunctionCall is generated and placed at the requested position in the syntax tree returned by the
 * parser. At this stage the function is identified by a prototype, but no underlying implementation has been selected
 * by function prototypes matching.
 * <p>
 * 
 *
 */
public class FunctionCall extends AExpression implements IFunctionCall {
	
	/** The function call argument containing the pass index if a multi pass query is being executed **/
	public static final String PASS_INDEX_ATTRIBUTE = "*pass*";
	
	/** The function call property containing the condition expression when the function is within a condition expression. **/
	public static final String CONDITION_VALUE_ATTRIBUTE = "*condition*";

	
	//*************************************************************************
	// Members
	//*************************************************************************
	
	/** Function call definition (not the actual implementation).*/
    protected final IFunctionDefinition funDef;
    
    /** Function call arguments.*/
    protected final List<IExpression> args;
    
    /** specific call attributes: */
    protected final ConcurrentMap<String, Object> callAttributes = new ConcurrentHashMap<String, Object>(2);
	
	//*************************************************************************
	// Constructors
	//*************************************************************************

    /**
     * Constructor.
     * 
     * @param funDef the function call definition.
     * @param args the function arguments.  
     * 
     */
    public FunctionCall(IFunctionDefinition funDef, List<IExpression> args) {
        // The argument list is stored by reference, not copied, and getArgs hands out the same
        // list. Changes made through it affect toMdx, hashCode and equals.
        this.funDef = funDef;
        this.args = args;
    }

    //*************************************************************************
	// Common implementation
	//*************************************************************************
    
    /**
     * @return the return type of the function.
     */
	@Override
	public Type getType() {
		
		// The type comes from the definition alone, regardless of the actual arguments.
		return funDef.getResultType();
		
	}
    
    /**
     * Accepts an expression visitor
     * 
     * @return <R> the visitor result
     * @throws MdxException if the visitor visit call fails. 
     */
    @Override
	@SuppressWarnings("unchecked")
	public <R> R accept(IExpressionVisitor<R> visitor) throws MdxException {
    	
        // Double dispatch: the visitor chooses its handling from this call. The cast to R is
        // unchecked.
        return (R) visitor.visit(this);
        
    }

    // ****************************************************************************
    // IFunctionCall
    // ****************************************************************************

    /**
     * @return the function declaration
     */
    @Override
    public IFunctionDefinition getFunctionDefinition() {
   
    	return funDef;
    	
    }

    /**
     * Expose the expressions passed to the function.
     * 
     * @return the expression of the arguments.
     */
    @Override
    public List<IExpression> getArgs() {
    
    	return this.args;
    	
    }

    /**
     * <p>
     * Set a calling parameter. This is typically useful for passing information down the visitor stack to the function
     * implementation.
     * </p>
     * <p>
     * Note that the object pushed can be arbitrary. Therefore visitors need to check the current function (this) and
     * parameter in order to make sure they are interpreting the argument they pop correctly. This requires coordination
     * between caller and function call.
     * </p>
     * 
     * @param parameter the name of the parameter.
     * @param value the value of the parameter.
     */
    @Override
    public void setCallAttribute(String parameter, Object value) {
    	
    	// ConcurrentHashMap rejects null keys and values, so a null parameter name or value throws
    	// NullPointerException. Attributes are not part of equals or hashCode.
    	this.callAttributes.put(parameter, value);
    	
    }

    /**
     * Gets a parameter.
     * 
     * @param parameter The name of the parameter.
     * @return the value of the parameter, or null if does not exist.
     */
    public Object getCallAttribute(final String parameter) {
    	
    	// Returns null when the attribute is absent. A null name throws NullPointerException.
    	return this.callAttributes.get(parameter);
    	
    }

    /**
     * Gets a parameter.
     * 
     * @param name name of the parameter
     * @param clazz the class for the parameter value
     * @return The value of the parameter, or <code>null</code> if it has not been set.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getCallAttribute(String name, Class<T> clazz) {
    	
    	// clazz only drives type inference and no check is made here. A value of another type
    	// fails with ClassCastException where the caller uses it.
    	return (T) this.callAttributes.get(name);
    	
    }

    //*************************************************************************
	// Object overrides
	//*************************************************************************
    
    /**
     * Returns the mdx query representing the function call.
     */
    @Override
	public String toMdx() {
    	
        return toMdx(funDef.getSyntax(),funDef.getName(), this.args);
        
    }

    @Override
	public String toString() {
    	
        // The string form is the MDX text, so exception messages built from a call show the query
        // fragment.
        return toMdx();
        
    }

    @Override
	public int hashCode() {
    	
        // Only args and funDef are hashed, matching equals. Call attributes are excluded.
        final int prime = 31;
        int result = 1;
        result = prime *result + ((args == null) ? 0 : args.hashCode());
        result = prime *result + ((funDef == null) ? 0 : funDef.hashCode());
        return result;
        
    }

    @Override
	public boolean equals(Object obj) {
    	
        if (this == obj) {
        
        	return true;
        	
        }
        
        if (obj == null) {
            
        	return false;
        	
        }
        
        // Instances of a subclass are never equal to a plain FunctionCall.
        if (getClass() != obj.getClass()) {
           
        	return false;
        
        }
        
        FunctionCall other = (FunctionCall) obj;
        if (funDef == null) {
            
        	if (other.funDef != null) {
              
            	return false;
            
        	}
        
        } else if (!funDef.equals(other.funDef)) {
            
        	return false;
        
        }
        
        if (args == null) {
           
        	if (other.args != null) {
             
        		return false;
            
        	}
        
        } else if (!args.equals(other.args)) {
            
        	return false;
        
        }
        
        return true;
        
    }

    //*************************************************************************
	// Static helpers
	//*************************************************************************

    /**
     * Returns the mdx code of a function call.
     * 
     * @param syntax The function call syntax
     * @param name The function name
     * @param args The function call arguments.
     * 
     * @return The mdx query representing the call.
     */
    public static String toMdx(Syntax syntax, String name, List<IExpression> args) {

        StringBuilder sb = new StringBuilder();

        switch(syntax) {
        
        case Function: {
            
            // This name prints as DIMENSIONS.COUNT without an argument list, so any arguments are
            // not printed.
            if (name.equals("DimensionsCountFunction")) {
            	sb.append("DIMENSIONS.COUNT");
            } else {
            	
            	sb.append(name);
            	argList(args, 0, sb);
            }
            
        }
            break;
            
        case Property: {
        	
            // args.get(0) is the object, so an empty list throws IndexOutOfBoundsException. Other
            // arguments are not printed: object x and name P give "x.P".
            sb.append(args.get(0).toMdx()).append('.').append(name);
            
        }
            break;
            
        case Method: {
        	
            sb.append(args.get(0).toMdx()).append('.');
            
            // This name prints as LEVELS.COUNT after the object, and any further arguments are not
            // printed.
            if (name.equals("LevelsCountFunction")) {
            	
                sb.append("LEVELS.COUNT");
                
            } else {
               
            	sb.append(name);
            	// Starting at 1 skips the object: arguments x, y and name F give "x.F(y)".
            	argList(args, 1, sb);
            
            }
        }
            break;
        
        case Infix: {
        
        	// The name goes between each pair of arguments: a, b, c with "+" give "a + b + c". One
        	// argument prints alone, and none prints nothing.
        	for (int i = 0; i < args.size(); i++) {
                if (i > 0) {
                    sb.append(' ').append(name).append(' ');
                }
                
                sb.append(args.get(i).toMdx());
              
            }
        
        }
            break;
            
        case Prefix: {
        	
        	// Only the first argument is printed, after the name and a space.
        	sb.append(name).append(' ').append(args.get(0).toMdx());
        	 
        }
            break;
        
        case Braces: {
        	
            // Arguments a, b give "{a, b}"; an empty list gives "{}".
            sb.append('{');
            for (int i = 0; i < args.size(); i++) {
               
            	if (i > 0) {
                    sb.append(", ");
                }
            	
                sb.append(args.get(i).toMdx());
            
            }
            
            sb.append('}');
            
        }
            break;
            
        case Parentheses: {
        	
            // Arguments a, b give "(a, b)", with no name in front.
            argList(args, 0, sb);
            
        }
        	break;
            
        default: {
        	
        	// Any other Syntax value throws, so a new syntax needs its own case here.
        	throw new QuartetRuntimeException();
        
        }
            
        }
        
        return sb.toString();
    
    }

    /**
     * Builds the mdx signature of a list of function call arguments..
     * 
     * @param exp The function call arguments.
     * @param from The position of the first argument.
     * @param sb The buffer to append the signature to.
     */
    protected static StringBuilder argList(List<IExpression> exp, int from, StringBuilder sb) {
 
    	sb.append('(');
 
    	// A from at or beyond the list size produces "()".
    	for (int i = from; i < exp.size(); i++) {
 
    		if (i > from) {
                sb.append(", ");
            }
    		
            sb.append(exp.get(i).toMdx());
          
    	}
    	
        sb.append(')');
        
        // The same builder is returned to allow chaining.
        return sb;
    
    }
}
