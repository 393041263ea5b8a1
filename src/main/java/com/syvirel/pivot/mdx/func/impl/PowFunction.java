package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.ABasicOperatorValueFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.statement.Type;

/**
 * The <b>^</b> function is a binary function that allow to compute the power of the first operand.
 */
public class PowFunction extends AFunction {

	/** Serial Version UID */
	private static final long serialVersionUID = 8403450566522240986L;

	/**
	 * Constructor 
	 */
	public  PowFunction() {
		super("^");

		// The result is always numeric, whichever operand type is registered.
		registerDefinition(new ValuePower(Type.VALUE));
		registerDefinition(new ValuePower(Type.NUMERIC));
	}

	/**
	 * <b>^</b> function on numerics: 
	 */
	protected static class ValuePower extends ABasicOperatorValueFunctionDefinition {

		//------------------------------------------  Constructor ---------------------------------------------------------------------
		/**
		 * Constructor
		 * @param type the operand type
		 */
		public ValuePower(Type type) {
			super("^", Type.NUMERIC, type);
		}

		//---------------------------------------- Internal methods  -------------------------------------------------------------------

		@Override
		protected Object operate(Object d1, Object d2) throws MdxException { 
			// A null base with a non-null exponent gives null. With both null, Math.pow(0, 0)
			// gives 1.0. A null exponent alone gives 1.0.
			if (d1 == null && d2 != null) {
				return null;
			} else if (d1 == null && d2 == null) {
				return Math.pow(0d, 0d);
			} else if (d1 != null && d2 == null) {
				return 1d;
			}
			// Both operands are converted to numbers and computed in double, for example 2 ^ 10
			// gives 1024.0.
			return Math.pow(FunctionUtil.toNumber(d1).doubleValue(), FunctionUtil.toNumber(d2).doubleValue());
		}
	}
}
