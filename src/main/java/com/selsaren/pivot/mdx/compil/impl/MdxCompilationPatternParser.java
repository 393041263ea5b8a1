package com.selsaren.pivot.mdx.compil.impl;

import com.selsaren.pivot.mdx.compil.ICompilationMatcher;
import com.selsaren.pivot.mdx.compil.IMdxCompilationBuilder;
import com.syvirel.pivot.mdx.statement.IExpression;

/**
 * Parser for pattern to generate Mdx-compilation processes.
 * <p>
 * It uses Mdx-like syntax, with constraint keyword and fixed function names.
 * 
 */
public class MdxCompilationPatternParser extends AMdxCompilationPatternParser<ICompilationMatcher<IExpression, IExpression>> {

	/**
	 * Each parse gets a new builder, so no matcher state carries over between calls.
	 */
	@Override
	protected IMdxCompilationBuilder<ICompilationMatcher<IExpression, IExpression>> createCompilerBuilder() {
		return new MdxCompilationMatcherBuilder();
	}

}
