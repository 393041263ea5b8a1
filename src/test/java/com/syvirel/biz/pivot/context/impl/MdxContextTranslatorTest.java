/*
 * Round-trips an MdxContext holding one calculated member, one named set and a case-sensitivity
 * flag through MdxContextTranslator's string map. It then checks that MdxContextUtil finds the
 * member's key by unique name.
 */
package com.syvirel.biz.pivot.context.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.syvirel.biz.pivot.context.IMdxContext;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * An {@link MdxContext} holding a calculated member and a named set goes through the string map
 * of {@link MdxContextTranslator} and back, and {@link MdxContextUtil#getContextKey} finds the
 * member.
 */
public class MdxContextTranslatorTest {

	@Test
	public void testEncodeDecodeAndContextKey() {
		MdxContext context = new MdxContext();
		// Keys share a prefix per element, so each name/expression pair belongs to one element.
		context.put("member.session_1_[Measures][Double].name", "[Measures].[Double]");
		context.put("member.session_1_[Measures][Double].expression", "[Measures].[pnl] * 2");
		context.put("set.top.name", "[Top]");
		context.put("set.top.expression", "TopCount([Geo].[City].Members, 3)");
		context.put("casesensitive", "true");

		Map<String, String> repository = new HashMap<>();
		MdxContextTranslator.INSTANCE.encode(context, repository);
		// Encoding stores each context key under an added "mdx." prefix.
		assertEquals("[Top]", repository.get("mdx.set.top.name"));
		IMdxContext decoded = MdxContextTranslator.INSTANCE.decode(repository);
		assertEquals(context, decoded);
		assertEquals("[Measures].[pnl] * 2", decoded.getCalculatedMembers().get(0).getExpression());
		assertEquals("[Top]", decoded.getNamedSets().get(0).getUniqueName());

		assertEquals("member.session_1_[Measures][Double]",
				MdxContextUtil.getContextKey(decoded, MdxContext.MEMBER, "[Measures].[Double]"));
		// The same unique name gives null under the SET kind, so lookups stay within one kind.
		assertNull(MdxContextUtil.getContextKey(decoded, MdxContext.SET, "[Measures].[Double]"));
		// An empty map decodes to null rather than to an empty context.
		assertNull(MdxContextTranslator.INSTANCE.decode(new HashMap<String, String>()));
	}
}
