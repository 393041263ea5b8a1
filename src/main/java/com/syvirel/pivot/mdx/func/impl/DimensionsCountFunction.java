/*
 * Implements a function with no argument that gives the number of dimensions of the current cube.
 * Its only definition rewrites the call at resolve time into a numeric literal, read from the cube
 * in the resolver's context.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.ARewriteFixedFunctionDefinition;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.statement.impl.Literal;

import java.util.List;

/**
 * Returns the number of dimensions in the current cube.
 *
 *
 */
public class DimensionsCountFunction extends AFunction {

	private static final long serialVersionUID = -4720985546438125931L;

	public DimensionsCountFunction() {
		super("DimensionsCountFunction");
		registerDefinition(new DimensionsCountFunctionDefinition());
	}

	public static class DimensionsCountFunctionDefinition extends ARewriteFixedFunctionDefinition {

		public DimensionsCountFunctionDefinition() {
			// Declared with a NUMERIC result and no argument types; the function name is
			// "DimensionsCountFunction", not "DimensionsCount".
			super("DimensionsCountFunction", FunctionCategory.Value, Syntax.Function, Type.NUMERIC);
		}

		@Override
		public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver)
				throws MdxException {
			// The count is read at each resolution from the cube in the resolver context and
			// frozen into the literal.
			return Literal.createNumeric(resolver.getContext().getCube().getDimensionCount());
		}

	}

}
