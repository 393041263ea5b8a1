/*
 * Constants naming the known cell properties, where getName, description and key all return the
 * constant's own name. Each constant also holds one changeable plugin reference, which setPlugin
 * replaces and getPlugin returns.
 */
package com.syvirel.pivot.mdx.property.impl;

import com.syvirel.fwk.types.IPlugin;
import com.syvirel.pivot.mdx.property.IMdxCellProperty;

/**
 * Java {@link Enum} for the known olap cell properties.
 *
 */
public enum MdxCellProperty implements IMdxCellProperty {

	ACTION_TYPE,
	BACK_COLOR,
	CELL_ORDINAL,
	FONT_FLAGS,
	FONT_NAME,
	FONT_SIZE,
	FORE_COLOR,
	FORMAT,
	FORMAT_STRING,
	FORMATTED_VALUE,
	LANGUAGE,
	UPDATEABLE,
	VALUE,
	_LOCATION,
	_MEASURE,
	_EPOCH,
	_IS_REAL_TIME;

	/**
	 * Enum constants are single shared instances, so whatever plugin was set last is seen by every
	 * user of that constant.
	 */
	protected IPlugin<?> plugin;

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return name();
	}

	public String description() {
		return name();
	}

	/** {@inheritDoc} */
	@Override
	public Object key() {
		return name();
	}

	@SuppressWarnings("unchecked")
	public IPlugin<?> getPlugin() {
		return plugin;
	}

	@SuppressWarnings("unchecked")
	public void setPlugin(IPlugin p) {
		plugin = p;
	}
}
