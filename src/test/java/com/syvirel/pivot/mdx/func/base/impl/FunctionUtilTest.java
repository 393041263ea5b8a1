package com.syvirel.pivot.mdx.func.base.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.syvirel.pivot.mdx.func.custom.impl.MembersSearchNameFunction;
import com.syvirel.pivot.mdx.func.impl.CrossjoinFunction;
import com.syvirel.pivot.mdx.func.impl.VarFunction;
import com.syvirel.pivot.mdx.func.vb.impl.ConversionFunctions;
import com.syvirel.pivot.mdx.impl.StandInFixture;

import org.junit.Test;

/**
 * Function lookup by name in any case, over the functions that the registry finds by its class
 * path scan and registers in the function plugin, under their names and aliases.
 */
public class FunctionUtilTest {

	@Test
	public void testFindFunction() {
		// The names are looked up in a case other than the one they are registered in.
		assertEquals(CrossjoinFunction.class, FunctionUtil.findFunction("crossjoin", false).getClass());
		// A class nested in ConversionFunctions is found just like a top-level one.
		assertEquals(ConversionFunctions.CStrFunction.class, FunctionUtil.findFunction("cstr", false).getClass());
		assertEquals(MembersSearchNameFunction.class,
				FunctionUtil.findFunction("MEMBERSNAMESEARCH", false).getClass());
		// "variance" reaches VarFunction through an alias, not through its own name.
		assertEquals(VarFunction.class, FunctionUtil.findFunction("variance", false).getClass());
		// An unknown name gives null, not an exception.
		assertNull(FunctionUtil.findFunction("NoSuchFunction", false));
	}

	/** A keyword that the function does not take is named in the error, before the expected one */
	@Test
	public void testWrongKeyword() throws Exception {
		// The message names the unsupported keyword first, then the expected one in parentheses.
		assertEquals("The keyword INCLUDE_CALC_MEMBERS is not supported by the function DrilldownMember (expected:RECURSIVE)",
				StandInFixture.error("SELECT DrilldownMember([Geography].[Geography].[Country].Members,"
						+ " [Geography].[Geography].[Country].Members, INCLUDE_CALC_MEMBERS) ON ROWS FROM [Sales]"));
	}
}
