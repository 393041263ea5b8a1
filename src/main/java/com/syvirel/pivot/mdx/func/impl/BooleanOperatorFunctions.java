/*
 * Implements AND, OR and XOR on two operands of any type; each operator is a function with exactly
 * one definition that converts operands to booleans and delegates the logic to the outer class.
 * wins marks an operand that decides the result alone: false for AND, true for OR, none for XOR.
 * operate combines the two converted operands.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.ABasicOperatorValueFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.statement.IFunctionDefinition;
import com.syvirel.pivot.mdx.statement.Type;

/**
 * MDX boolean operators
 *
 */
public class BooleanOperatorFunctions {

	public static class ANDFunction extends ABooleanOperatorFunction {
		private static final long serialVersionUID = -2683401760096073551L;

		public ANDFunction() {
			super("AND");
		}

		@Override
		protected boolean operate(boolean b1, boolean b2) {
			// Returns true regardless of operands; a false operand is flagged through wins
			// instead.
			return true;
		}

		@Override
		protected boolean wins(boolean value) {
			return !value;
		}
	}

	public static class XORFunction extends ABooleanOperatorFunction {
		private static final long serialVersionUID = -6577466062345896935L;

		public XORFunction() {
			super("XOR");
		}

		@Override
		protected boolean operate(boolean b1, boolean b2) {
			// XOR always needs both operands, so wins never reports a winner.
			return b1 ^ b2;
		}

		@Override
		protected boolean wins(boolean value) {
			return false;
		}
	}

	public static class ORFunction extends ABooleanOperatorFunction {
		private static final long serialVersionUID = 5479277834099793638L;

		public ORFunction() {
			super("OR");
		}

		@Override
		protected boolean operate(boolean b1, boolean b2) {
			// Returns false regardless of operands; a true operand is flagged through wins
			// instead.
			return false;
		}

		@Override
		protected boolean wins(boolean value) {
			return value;
		}
	}

	protected static abstract class ABooleanOperatorFunction extends AFunction {
		private static final long serialVersionUID = 6045600695879298153L;

		public ABooleanOperatorFunction(String name) {
			super(name);
			registerDefinition(new BooleanOperatorFunctionDefinition(name));
		}

		/**
		 * Each operator keeps exactly one definition, so a second registration throws
		 * IllegalStateException.
		 */
		@Override
		protected void registerDefinition(IFunctionDefinition definition) {
			if (definitions.size() > 0) {
				throw new IllegalStateException();
			}
			super.registerDefinition(definition);
		}

		protected abstract boolean operate(boolean b1, boolean b2);

		protected abstract boolean wins(boolean value);
		
		protected class BooleanOperatorFunctionDefinition extends ABasicOperatorValueFunctionDefinition {
			
			public BooleanOperatorFunctionDefinition(String name) {
				super(name, Type.BOOLEAN, Type.VALUE, Type.VALUE);
			}
			
			/**
			 * Null, Boolean false and any number equal to zero convert to false; everything else,
			 * including 0.5 or a string, converts to true.
			 */
			protected boolean convert(Object o) {
				return o != null
						&& !(o instanceof Boolean && !((Boolean) o))
						&& !(o instanceof Number && ((Number) o).doubleValue() == 0);
			}
			
			@Override
			protected Object operate(Object o1, Object o2) throws MdxException {
				return ABooleanOperatorFunction.this.operate(convert(o1), convert(o2));
			}
			
			@Override
			public boolean wins(Object value) {
				return ABooleanOperatorFunction.this.wins(convert(value));
			}
			
			/**
			 * The winning operand is returned as its converted boolean, so a winner of 0 under AND
			 * yields false.
			 */
			@Override
			public Object evaluateWinner(Object winner) {
				return convert(winner);
			}
		}
	}
}
