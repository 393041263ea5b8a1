package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.ILiteral;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.impl.Literal;
import com.syvirel.pivot.mdx.statement.impl.UnresolvedFunctionCall;

import java.util.Arrays;
import java.util.List;

/**
 * <p>
 * TopCountFunction is a MDX set function that produces the largest members in a set as ranked by a numeric expression. 
 * </p>
 * <p>
 * Signature : <code>TopCount(<i>Set</i>, <i>Count</i>[,<i>NumericExpr</i>]) : Set</code> where NumericExpr is
 * a measure or any other valid numeric expression.
 * </p>
 * 
 * 
 */
public class TopCountFunction extends AFunction {

	/** Serial Version UID */
	private static final long serialVersionUID = 1736857986688545423L;

	public TopCountFunction()  {
		super("TopCount");

		registerDefinition(new TopCountFunctionDefinition());
	}

	/**
	 * <p>
	 * Definition for the Top Count set function.
	 * </p>
	 * <p>
	 * Signature : <code>TopCount(<i>Set</i>, <i>Count</i>[,<i>NumericExpr</i>]) : Set</code>
	 * </p>
	 * 
	 */
	protected static class TopCountFunctionDefinition extends ATopBottomCountFunctionDefinition {

		/**
		 * Constructor of the top count function definition.
		 */
		public TopCountFunctionDefinition() {
			super("TopCount", FunctionUtil.getTopComparator());
		}
		
		@Override
		public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {
			// With only Set and Count there is nothing to rank by. The call is rewritten to
			// Subset(Set, 0, Count), which keeps the set's own order: TopCount(S, 3) becomes
			// Subset(S, 0, 3).
			if(arguments.size()==2) {
				// prefixing <exp>, Count with 0 : <exp>, 0, Count
				ILiteral<Number> start = Literal.createNumeric(0); 

				IExpression end = arguments.get(1); // "Count" 
				
				IExpression subSet = resolver.resolve(new UnresolvedFunctionCall("Subset", Arrays.asList(new IExpression[]{arguments.get(0), start, end}), Syntax.Function));
				// A null result means no Subset definition resolved for these arguments. That is
				// raised as an MdxException instead of being returned.
				if(null==subSet) {
					throw new MdxException("Cannot produce internal Subset call for TopCount function");				
				}
				else {
					return subSet;
				}
			}
			
			// The three-argument form ranks by NumericExpr using the comparator passed in the
			// constructor.
			return super.resolve(arguments, resolver);

		}

	}


}
