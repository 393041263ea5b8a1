package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.AOptionalArgumentsInSerieFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Collection;

/**
 * Implementation of <code>Error</code> function.
 * <p>
 * 
 * <code>Error[([string])]</code>.
 * <p>
 * Returns an error and displays the specified string.
 * <p>
 * <code>Error</code> always forces an error. If the string is omitted, the default system error is returned.
 * 
 *
 */
public class ErrorFunction extends AFunction {

    /** Serial UID */
	private static final long serialVersionUID = 5758462903489628629L;

	
	/**
	 * Constructor
	 */
	public ErrorFunction() {
		super("Error");
		this.registerDefinition(new ValueErrorFunctionDefinition());
	}
	
	
	// =============================================================================================
	// FUNCTION DEFINITION
	// =============================================================================================
	
	/**
	 * Function definition of the <code>Error</code> function.
	 *
	 */
	public static class ValueErrorFunctionDefinition
				extends AOptionalArgumentsInSerieFunctionDefinition {
		
		/**
		 * Constructor
		 */
		public ValueErrorFunctionDefinition() {
			// Zero or one string argument. The declared VALUE type is never produced, because
			// evaluation always throws.
			super("Error",FunctionCategory.Other,Syntax.Function,Type.VALUE,0,Type.STRING);
		}

        @Override
		public Collection<?> plan(IFunctionCall call, IExpressionPlanner planner)
			throws MdxException {
			// A single null candidate is planned, because this call never yields a value.
			return FunctionUtil.NULL_SINGLETON_COLLEC;
		}
		
		@Override
		public Object evaluate(IFunctionCall call, IExpressionEvaluator evaluator)
			throws MdxException {
			// The message argument is evaluated first, so an exception raised by that evaluation
			// is thrown in its place.
			if(call.getArgs().size() > 0) {
				throw new MdxException(evaluator.evaluateString(getFirstArg(call)));
			} 

			// No error message?, then use the default system error: an empty MDxException
			else {
				// With no argument, the exception carries no message.
				throw new MdxException();
			}
		}

        @Override
        public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
            // No dependency is reported, because no value is ever produced.
            return (R) visitor.getEmptyDependency();
        }
	}
}
