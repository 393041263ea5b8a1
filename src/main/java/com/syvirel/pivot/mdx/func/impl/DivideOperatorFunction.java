package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.ABasicOperatorValueFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.statement.Type;

/**
 * Infix operator division business.
 * 
 */
public class DivideOperatorFunction extends AFunction {

	/**
	 * Serial ID.
	 */
	private static final long serialVersionUID = 3880602239561797426L;

	/**
	 * Constructor.
	 */
	public DivideOperatorFunction() {
		super("/");

		// Both definitions take NUMERIC operands and differ only in result type, so the operator
		// serves contexts that expect a numeric result and those that expect a value.
		registerDefinition(new ValueDivide(Type.NUMERIC));
		registerDefinition(new ValueDivide(Type.VALUE));
	}

	/**
	 * Division operator evaluation. Use {@link Number} double value division.
	 * 
	 */
	protected static class ValueDivide extends ABasicOperatorValueFunctionDefinition {

		/**
		 * Constructor.
		 * 
		 * @param type Result type (NUMERIC or VALUE).
		 */
		public ValueDivide(Type type) {
			super("/", Type.NUMERIC, type);
		}

		/**
		 * Divide the first operand by the second.
		 */
		@Override
		protected Object operate(Object d1, Object d2) throws MdxException {

			// A null dividend yields null, while a null divisor throws.
			if (d1 == null)
				return null;

			if (d2 == null)
				throw new MdxException("Cannot divide by null");

			// Both operands are widened to double, so 7 / 2 gives 3.5, and a zero divisor yields
			// infinity or NaN rather than an exception.
			return FunctionUtil.toNumber(d1).doubleValue() / FunctionUtil.toNumber(d2).doubleValue();
		}
		
	}

}
