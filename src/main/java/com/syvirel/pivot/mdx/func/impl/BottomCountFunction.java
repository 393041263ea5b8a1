/*
 * Defines BottomCount(Set, Count[, Numeric]) with a single definition that uses the bottom
 * comparator. When only the set and count are given, the call is rewritten as Tail over the same
 * set and count; when a numeric expression is also given, the shared top/bottom count resolution
 * handles it.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.impl.UnresolvedFunctionCall;

import java.util.Arrays;
import java.util.List;

/**
 * Implements the MDX function BottomCount(Set, Int)
 *
 */
public class BottomCountFunction extends AFunction {

	/**a serial VersionUID matching separate compilations of this class*/
	private static final long serialVersionUID = -3601285956342661939L;

	public BottomCountFunction() {
		super("BottomCount");
		registerDefinition(new BottomCountFunctionDefinition());
	}

	protected static class BottomCountFunctionDefinition extends ATopBottomCountFunctionDefinition {

		public BottomCountFunctionDefinition() {
			super("BottomCount", FunctionUtil.getBottomComparator());
		}

		@Override
		public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {
	        // Without a numeric expression, BottomCount is rewritten as Tail(Set, Count)
	        if (arguments.size() == 2) {
		        // With no expression to rank by, the bottom items are the last Count items of the
		        // set in its existing order, which is what Tail returns.
		        final IExpression end = arguments.get(1);
		        final IExpression subSet = resolver.resolve(new UnresolvedFunctionCall("Tail", Arrays.asList(new IExpression[] {arguments.get(0), end}), Syntax.Function));
	        	// A null resolution is turned into an MdxException instead of being returned.
	        	if (null == subSet) {
	        		throw new MdxException("Cannot produce internal Subset call for TopCount function");
	        	}
	        	return subSet;
	        }
	        // Else do normal processing
	        return super.resolve(arguments, resolver);

		}
		
	}

}
