/*
 * Checks that MdxCompilers turns a parsed arithmetic formula on measures into a read of a
 * generated active measure, and that canCompile accepts only formulas built from measures, numbers
 * and the four operations. The first test follows the compiled expression back to the cube and
 * reads the postfix formula stored on its active measure. The second test also runs FormulaMatcher
 * directly on a hand-built unary plus call to check the error it throws.
 */
package com.selsaren.pivot.mdx.compil.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syvirel.biz.pivot.definitions.impl.PostProcessorDescription;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.FunctionCall;
import com.syvirel.pivot.mdx.func.impl.PlusFunction;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.parser.impl.MdxParsingUtils;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.IMemberExpression;
import com.syvirel.pivot.mdx.statement.impl.Literal;
import com.syvirel.stub.StandInCube;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.Test;

/**
 * Compilation of MDX formulas on the stand-in cube.
 */
public class MdxCompilersTest {

	/** An arithmetic formula on two measures, with a unary minus */
	protected static final String FORMULA = "[Measures].[Quantity.SUM] * 2 - -[Measures].[Amount.SUM]";

	/**
	 * Builds a new cube on each call; testCanCompile calls it once and reuses that cube for both
	 * checks.
	 */
	protected static StandInCube cube() throws IOException {
		return new StandInCube("Sales", Paths.get("stubs/sales.csv"));
	}

	/** The formula becomes an ARITHMETIC_FORMULA active measure holding its postfix form. */
	@Test
	public void testCompileArithmeticFormula() throws Exception {
		final IExpression compiled = MdxCompilers.compile(MdxParsingUtils.parseExpression(FORMULA), cube());
		assertEquals("[Measures].[Measures].[_ACTIVE_MEASURE_ARITHMETIC_FORMULA_0].Value", compiled.toMdx());

		// The casts follow the shape printed above: a function call whose first argument is a
		// member expression naming the generated measure, from which the test reaches the cube's
		// first active measure.
		final IMdxMember measure = (IMdxMember) ((IMemberExpression) ((IFunctionCall) compiled).getArgs().get(0)).getOlapElement();
		final PostProcessorDescription pp = (PostProcessorDescription) measure.getHierarchy().getCube().getActiveMeasures().iterator().next();
		assertEquals("ARITHMETIC_FORMULA", pp.getPluginKey());
		// Postfix triples are (left, right, operator): Quantity*2 gives
		// (aggregatedValue[Quantity.SUM], int[2], *), the unary minus on Amount is written as 0
		// minus Amount, and the outer minus joins both triples.
		assertEquals("((aggregatedValue[Quantity.SUM], int[2], *), (int[0], aggregatedValue[Amount.SUM], -), -)",
				pp.getProperties().getProperty("formula"));
	}

	/** Only formulas made of measures, numbers and the four operations compile; another unary operator is an error. */
	@Test
	public void testCanCompile() throws Exception {
		final StandInCube cube = cube();
		assertTrue(MdxCompilers.canCompile(FORMULA, cube));
		// Abs lies outside the four operations, so canCompile returns false instead of throwing.
		assertFalse(MdxCompilers.canCompile("Abs([Measures].[Amount.SUM]) + [Measures].[Quantity.SUM]", cube));

		final IFunctionCall unaryPlus = new FunctionCall(new PlusFunction().getDefinitions().iterator().next(),
				Collections.<IExpression> singletonList(Literal.createNumeric(1)));
		try {
			unaryPlus.accept(new MdxCompilers.FormulaMatcher());
			fail();
		} catch (MdxException e) {
			// The message ends with the rejected operator's symbol.
			assertEquals("Only the minus (-) operator can be unary. +", e.getMessage());
		}
	}

}
