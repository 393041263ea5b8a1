package com.syvirel.pivot.mdx.parser.impl;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/**
 * Checks that the parser generated from MDX.g numbers its tokens as the tree walker expects.
 */
public class MDXGrammarTest {

	/**
	 * The generated parser and the tree walker must share the same token names, hence the same
	 * token type constants.
	 */
	@Test
	public void testTokenNames() {
		// Equal arrays, index for index, mean each token type constant names the same token in
		// both classes. Regenerating only one of them from MDX.g breaks this.
		assertArrayEquals(MDXSemanticTreeBuilder.tokenNames, MDXParser.tokenNames);
	}

}
