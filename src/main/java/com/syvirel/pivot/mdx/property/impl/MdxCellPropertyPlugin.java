/*
 * Builds a case-insensitive cell property plugin that registers each MdxCellProperty constant when
 * initialised.
 */
package com.syvirel.pivot.mdx.property.impl;

import com.syvirel.fwk.QuartetPlugin;
import com.syvirel.pivot.mdx.impl.CaseInsentivePlugin;
import com.syvirel.pivot.mdx.property.IMdxCellProperty;

/**
 * {@link IMdxCellProperty} plugin.
 *
 */
@QuartetPlugin(intf = IMdxCellProperty.class, description = "Plugin for cell properties")
public class MdxCellPropertyPlugin extends CaseInsentivePlugin<IMdxCellProperty> {

	/** serialVersionUID */
	private static final long serialVersionUID = 5453900220546121611L;

	@Override
	protected void init() {
		super.init();
		// The parent init runs first, and then the constants are added in their declared order.
		for (MdxCellProperty k : MdxCellProperty.values())
			add(k);
	}
}
