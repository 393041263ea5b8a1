package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.ABasicOperatorValueFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

/**
 * *
<br><br>
<BLOCKQUOTE><PRE>
<b><i><FONT SIZE=2>numeric expression</FONT></i></b> * <b><i><FONT SIZE=2>numeric expression</FONT></i></b>
</PRE></BLOCKQUOTE>

<p>Calculates the product of two numeric expressions.</p>
<p>Remarks</p>
<UL>
<LI>The multiply (<i>*</i>) operator can also be used between two sets to perform a cross join.</LI>
</UL>

<p>Example</p>
<UL>
<LI>In the following example, the expression returns the product of [Reseller Sales Amount] and 1.25.</LI>
</UL>

<BLOCKQUOTE><PRE>
[Measures].[Reseller Sales Amount] * 1.25
</PRE></BLOCKQUOTE>

<UL>
<LI>In the following example, the expression returns the product of 0.90 and [Measures].[Change in Prior Year Reseller Ordered Quantity] shown in the query.</LI>
</UL>

<BLOCKQUOTE><PRE>
SELECT {[Measures].[Change in Prior Year Reseller Ordered Quantity], [Measures].[Prior Year Reseller Ordered Quantity]*0.90 } ON COLUMNS
FROM [Adventure Works];
</PRE></BLOCKQUOTE>

 *
 */
public class TimesFunction extends AFunction {
	
	/** Serial Version UID **/
	private static final long serialVersionUID = 2472508068421337034L;

	/**
	 * Constructs an instance
	 */
	public TimesFunction() {
		super("*");
		
		// Two numeric definitions are registered, one taking a VALUE operand and one taking a
		// NUMERIC operand. Both return NUMERIC.
		registerDefinition(new ValueMultiply(Type.VALUE));
		registerDefinition(new ValueMultiply(Type.NUMERIC));
		// Between two sets, "*" means a crossjoin, so the infix crossjoin definition shares this
		// operator name.
		registerDefinition(new CrossjoinFunctionDefinition("*", Syntax.Infix));	
	}

	/**
	 * Calculates the product of two numeric expressions.
	 */
	protected static class ValueMultiply extends ABasicOperatorValueFunctionDefinition {

		public ValueMultiply(Type param) {
			super("*", Type.NUMERIC, param);
		}

		@Override
		public boolean wins(Object val) {
			// equals(0) compares against an Integer, so an Integer zero matches here. A Double 0.0
			// or a Long 0 does not match.
			return (val == null) || val.equals(0);
		}
		
		@Override
		protected Double operate(Object d1, Object d2) throws MdxException {
			// Both operands go through double, so the result is always a Double. Whole-number
			// products above 2^53 can lose digits.
			return FunctionUtil.toNumber(d1).doubleValue() * FunctionUtil.toNumber(d2).doubleValue();
		}

	}
	
}
