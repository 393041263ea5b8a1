/*
 * Defines the + operator through several registered definitions: ValueSum adds numbers or
 * concatenates strings, folding two literal operands into one literal while resolving and
 * otherwise combining evaluated operands in operate, while a set-union definition handles +
 * between two sets written in infix form.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.ABasicOperatorValueFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.ILiteral;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.statement.impl.Literal;

import java.util.List;

/**
 * The <b>+</b> function computes the sum of 2 values, the concatenation of 2 strings or the union of 2 sets.
 */
public class PlusFunction extends AFunction {

	/** Serial Version UID */
	private static final long serialVersionUID = -113039915012807849L;

	/**
	 * Constructor 
	 */
	public  PlusFunction() {
		super("+");
		registerDefinition(new ValueSum(Type.VALUE));
		// The single-type definitions cover VALUE, STRING and NUMERIC operands; the three-type
		// ones below give a NUMERIC result when a numeric and a string operand meet, in either
		// order.
		registerDefinition(new ValueSum(Type.STRING));
		registerDefinition(new ValueSum(Type.NUMERIC));
		registerDefinition(new ValueSum(Type.NUMERIC, Type.NUMERIC, Type.STRING));
		registerDefinition(new ValueSum(Type.NUMERIC, Type.STRING, Type.NUMERIC));
		// Registered with the value definitions, this one lets the same + symbol act as a union
		// when both operands are sets.
		registerDefinition(new SetUnionFunctionDefinition("+", Syntax.Infix, false));
	}
	
	/**
	 * <b>Sum</b> function. Allow to compute the sum of 2 VALUE.
	 */
	protected static class ValueSum extends ABasicOperatorValueFunctionDefinition {
		
		/**
		 * Constructor
		 */
		public ValueSum(Type type) {
			super("+", type);
		}
		
		/**
		 * Constructor
		 */
		public ValueSum(Type res, Type from1, Type from2) {
			super("+", res, from1, from2);
		}
		
		@Override
		public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {
			IExpression arg0 = arguments.get(0);
			IExpression arg1 = arguments.get(1);
			
			Object a0 = null, a1 = null;
			
			// Only NUMERIC or STRING literals are folded; any other operand leaves its value null,
			// so the call falls through to the base resolve.
			if(arg0 instanceof ILiteral && (arg0.getType() == Type.NUMERIC || arg0.getType() == Type.STRING)) {
				a0 = ((ILiteral) arg0).getValue();
			}
			if(arg1 instanceof ILiteral  && (arg1.getType() == Type.NUMERIC || arg1.getType() == Type.STRING)) {
				a1 = ((ILiteral) arg1).getValue();
			}

			if (a0 != null && a1 != null) {
				// Swaps so that a string sits in a1 when only one operand is a string; if a0 is
				// still a string then both are, and a1 + a0 restores the written order, so "ab"
				// and "cd" give "abcd".
				if (a0 instanceof String) {
					Object tmp = a0;
					a0 = a1;
					a1 = tmp;
				}
				if (a0 instanceof String) {
					if (this.resultType == Type.STRING) {
						return Literal.createString((String) a1 + (String) a0 );
					} else {
						// Two string literals can only be folded when this definition produces a
						// STRING.
						throw new MdxException("Invalid types for sum");
					}
				}
				// Here a0 is a number; a string beside it is parsed with the number's own type, so
				// 2L and "3" give 5L.
				Number n0 = (Number) a0;
				if (a1 instanceof String) { 
					if (n0 instanceof Double) {
						return Literal.createNumeric(n0.doubleValue() + Double.parseDouble((String) a1));
					} else if (n0 instanceof Long) {
						return Literal.createNumeric(n0.longValue() + Long.parseLong((String) a1));
					} else {
						throw new UnsupportedOperationException();
					}
				}
				Number n1 = (Number) a1;
				// The sum takes the widest operand type: any floating operand gives a double,
				// otherwise any Long gives a long, otherwise an int.
				if(n0 instanceof Double || n0 instanceof Float || n1 instanceof Double || n1 instanceof Float) {
					return Literal.createNumeric(n0.doubleValue() + n1.doubleValue());
				} else if (n0 instanceof Long || n1 instanceof Long) {
					return Literal.createNumeric(n0.longValue() + n1.longValue());
				} else {
					return Literal.createNumeric(n0.intValue() + n1.intValue());
				}
			}
			return super.resolve(arguments, resolver);
		}
		
		@Override 
		protected Object operate(Object d1, Object d2) throws MdxException {
			// A null operand leaves the other unchanged, so null + 5 gives 5.
			if(d1 == null) {
				return d2;
			}
			if(d2 == null) {
				return d1;
			}
			Number d1AsNumber = FunctionUtil.asNumber(d1);
			Number d2AsNumber = FunctionUtil.asNumber(d2);

			// If either one is a number, the other one is parsed as a number when it is a string
			if(resultType != Type.STRING && (d1AsNumber!=null || d2AsNumber!=null)) {
				// When the result may be numeric, a number and a numeric string are added as
				// doubles, so 2 and "3" give 5.0.
				if(d1AsNumber!=null) {
					if(d2AsNumber!=null) {
						return d1AsNumber.doubleValue()+d2AsNumber.doubleValue();
					} else if(d2 instanceof String){
						return d1AsNumber.doubleValue()+Double.parseDouble((String) d2);
					} else {
						throw createException(d1, d2);
					}				
				} else if (d1 instanceof String) {
					return d2AsNumber.doubleValue()+Double.parseDouble((String) d1);
				} else {
					throw createException(d1, d2);
				}
			}
			// Otherwise if both are string we concatenate them
			else if (resultType!=Type.NUMERIC && d1 instanceof String && d2 instanceof String) {
				// Concatenation happens only when the result may be a string and both operands are
				// strings.
				return d1.toString() + d2.toString();
			}
			else {
				throw createException(d1, d2); 
			}
		}
		
		protected MdxException createException(Object d1, Object d2) {
			// An operand that is itself an exception is returned as is when it is an MdxException,
			// or wrapped as the cause so its message is kept.
			if(d1 instanceof Exception) {
				if (d1 instanceof MdxException) {
					return (MdxException) d1;
				} else {
					return new MdxException("Invalid types for sum: "+d1.getClass().getName()+" ("+((Exception)d1).getMessage()+"), "+d2.getClass().getName(), (Exception)d1);
				}
			} else if(d2 instanceof Exception) {
				if (d2 instanceof MdxException) {
					// nested MDX exception
					return (MdxException) d2;
				}
				return new MdxException("Invalid types for sum: "+d1.getClass()+", "+d2.getClass()+ " ("+((Exception)d2).getMessage()+") ", (Exception)d2);
			}
			return new MdxException("Invalid types for sum: "+d1.getClass().getName() +", "+ d2.getClass().getName());
		}
	}
	
}
