package com.syvirel.pivot.mdx.impl;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.syvirel.pivot.mdx.property.IMdxCellProperty;
import com.syvirel.pivot.mdx.property.impl.MdxCellProperty;

import org.junit.Test;

/**
 * Case insensitive lookup of the cell properties, registered by the class path scan of the
 * registry through the {@code @QuartetPlugin} class MdxCellPropertyPlugin.
 */
public class CaseInsentivePluginTest {

	@Test
	public void testCaseInsensitiveLookup() {
		// With false, case is ignored. With true, the name must match exactly, so the lower-case
		// lookup below gives null.
		assertSame(MdxCellProperty.FORMATTED_VALUE,
				CaseInsentivePlugin.findPluginValue(IMdxCellProperty.class, "formatted_value", false));
		assertSame(MdxCellProperty.FORMATTED_VALUE,
				CaseInsentivePlugin.findPluginValue(IMdxCellProperty.class, "FORMATTED_VALUE", true));
		assertNull(CaseInsentivePlugin.findPluginValue(IMdxCellProperty.class, "formatted_value", true));
		// An unknown name gives null rather than an exception.
		assertNull(CaseInsentivePlugin.findPluginValue(IMdxCellProperty.class, "no_such_property", false));
	}
}
