package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.ARewriteFixedFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.func.base.impl.MatchResult;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IMatchResult;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.statement.impl.UnresolvedFunctionCall;

import java.util.List;

/**
 * <p>
 * UnionFunction is a MDX set function that returns the union of two specified sets, optionally retaining 
 * duplicates.
 * </p>
 * 
 * <p>
 * In particular, <code>Union(Set0, Set1, [,<i>All</i>])</code> will by default merge two sets so as to eliminate duplicates, but,
 * if <code>ALL</code> is explicitly specified, it will keep them in the resulting set.
 * </p>
 * 
 */
public class UnionFunction extends AFunction {

	/** Serial Version UID */
	private static final long serialVersionUID = 2964160954776729091L;

	/**
	 * Constructor for the function
	 */
	public UnionFunction() {
		super("Union");

		registerDefinition(new UnionFunctionDefinition());
	}

	protected static class UnionFunctionDefinition extends ARewriteFixedFunctionDefinition {

		public UnionFunctionDefinition() {
			// Only the SET return type is fixed here. The argument list has variable length and is
			// checked in match().
			super("Union", FunctionCategory.Set, Syntax.Function, Type.SET);
		}

		@Override
		public String getParametersSignature() {
			StringBuilder sb = new StringBuilder();
			sb.append(FunctionUtil.getSignatureName(Type.SET)).append(", ");
			// The signature shows two or more sets with an optional trailing ALL keyword.
			sb.append(FunctionUtil.getSignatureName(Type.SET)).append(" ... [, ALL]");
			return sb.toString();
		}
		
		@Override
		public String getObjectSignature() {
			return null;
		}

		@Override
		public IMatchResult match(Type[] types) {
			// resultT aliases the caller's array until a conversion must be recorded. It is cloned
			// before any write, so types itself is never changed.
			Type[] resultT = types;

			// check for an explicit keyword ALL
			int last = types.length-1;
			// types must hold at least one element. A cost above 0 means the last argument
			// converts to a keyword, 0 means it already is one, and below 0 means it cannot be
			// one.
			int convCost = FunctionUtil.conversionCost(types[last], Type.KEYWORD);
			if (convCost > 0) {
				// the last argument is converted to a keyword
				resultT = types.clone();
				resultT[last] = Type.KEYWORD;
			}
			int totConvCost = 0;
			// When the last argument is a keyword, it is left out of the set checks below.
			if (convCost >= 0) {
				// otherwise (<0) the last expression is a real expression that contributes to the Union
				last--;
				totConvCost += convCost;
			}
			// Every remaining argument must convert to SET, and a single failure fails the whole
			// match. The total cost adds up each conversion, plus the keyword's.
			for (int i=0; i<last+1; ++i) {
				convCost = FunctionUtil.conversionCost(types[i], Type.SET);
				if (convCost < 0) {
					return MatchResult.FAILED_MATCH;
				}
				else {
					if (convCost != 0) {
						if (resultT == types) resultT = types.clone();
						resultT[i] = Type.SET;
					}
					totConvCost += convCost;
				}
			}
			return new MatchResult(resultT, totConvCost);
		}

		@Override
		public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {
			// A trailing keyword must be ALL. That form becomes a brace set of the remaining
			// arguments. Otherwise, all arguments are joined with infix "+".
			if (arguments.get(arguments.size()-1).getType() == Type.KEYWORD) {
				// check the keyword
				FunctionUtil.matchKeyword(arguments.get(arguments.size()-1), resolver.getContext(), CoreFunctionKeyword.ALL, "Union");
				// this is a Union(Set1, Set2, ..., Setn, ALL) call
				return resolver.resolve(new UnresolvedFunctionCall("{}", arguments.subList(0, arguments.size()-1), Syntax.Braces));
			}
			else {
				// this is a Union(Set1, Set2, ..., Setn) call
				return resolver.resolve(new UnresolvedFunctionCall("+", arguments, Syntax.Infix));
			}
		}

	}




}
