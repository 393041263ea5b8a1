package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.ARewriteFixedFunctionDefinition;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.statement.impl.UnresolvedFunctionCall;

import java.util.Collections;
import java.util.List;

/**
 * <p>This function is re-written as follows:</p>
 * <ul>
 * <li>Ancestor({Member},{[Level]|NUMERIC}) is generated internally to retrieve ancestors of input members.</li>
 * <li>{Ancestor({Member},{[Level]|NUMERIC})} is generated to make sure result tuples do not hold twice same hierarchy</li>
 * </ul>
 * 
 */
public class AncestorsFunction extends AFunction {

	/**a serial VersionUID matching separate compilations of this class*/
	private static final long serialVersionUID = 8563573506707790071L;

	/**
	 * The level form and the numeric form share one rewriting definition, differing only in the
	 * declared second-argument type.
	 */
	public AncestorsFunction() {
		super("Ancestors");
		registerDefinition(new AncestorsFunctionDefinition(Type.LEVEL));
		registerDefinition(new AncestorsFunctionDefinition(Type.NUMERIC));
	}

	/**
	 * <p>Integrated mechanics of the Ancestor function.</p>
	 *
	 */
	protected static class AncestorsFunctionDefinition extends ARewriteFixedFunctionDefinition {

		public AncestorsFunctionDefinition(Type secondArgType) {
			super("Ancestors", FunctionCategory.Navigation, Syntax.Function, Type.SET, Type.MEMBER, secondArgType);
		}

		@Override
		public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {
	      // Ancestors(m, x) becomes {Ancestor(m, x)}. The single ancestor is wrapped in braces to
	      // give the SET this definition declares, with the arguments passed through unchanged.
	      IExpression ancestorCall = new UnresolvedFunctionCall("Ancestor", arguments, Syntax.Function);
	      IExpression braces = new UnresolvedFunctionCall("{}", Collections.singletonList(ancestorCall), Syntax.Braces);
	      // The rewritten call is resolved again, so Ancestor's own checks and planning apply.
	      return resolver.resolve(braces);
		}
		
	}

}
