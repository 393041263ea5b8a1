package com.syvirel.pivot.mdx.property;

import com.syvirel.fwk.types.IPluginValue;

/**
 * A cell property that an MDX query can ask for (VALUE, FORMATTED_VALUE, ...). The cell
 * properties are the values of a plugin, looked up by name.
 */
public interface IMdxCellProperty extends IPluginValue {

	/**
	 * @return the name of the cell property
	 */
	String getName();
}
