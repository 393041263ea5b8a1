package com.syvirel.biz.pivot.cube.dimension.impl;

import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;

import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * The description of a dimension.
 */
public class DimensionInfo implements IDimensionInfo {

	/** The name of the dimension */
	protected final String name;

	/** The properties of the dimension */
	protected final Properties properties;

	/** The ordinal of the dimension in its cube */
	protected final int ordinal;

	/** The measure groups the dimension belongs to */
	protected final List<String> measureGroups;

	/** Whether the dimension is shown to the users */
	protected final boolean visible;

	/** The kind of the dimension */
	protected final IDimension.DimensionType dimensionType;

	/**
	 * @param name the name of the dimension
	 * @param properties the properties of the dimension, may be <code>null</code>
	 * @param ordinal the ordinal of the dimension in its cube
	 * @param measureGroups the measure groups the dimension belongs to, may be <code>null</code>
	 * @param visible whether the dimension is shown to the users
	 * @param dimensionType the kind of the dimension
	 */
	public DimensionInfo(
			String name,
			Properties properties,
			int ordinal,
			List<String> measureGroups,
			boolean visible,
			IDimension.DimensionType dimensionType) {
		this.name = name;
		// Null becomes an empty Properties, so getProperties never returns null. A given
		// Properties is kept as is, so the caller's later changes show through.
		this.properties = null == properties ? new Properties() : properties;
		this.ordinal = ordinal;
		// Null becomes an immutable empty list, so adding to getMeasureGroups fails in that case
		// only. A given list is kept without copying.
		this.measureGroups = null == measureGroups ? Collections.<String>emptyList() : measureGroups;
		this.visible = visible;
		this.dimensionType = dimensionType;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getOrdinal() {
		return ordinal;
	}

	@Override
	public IDimension.DimensionType getDimensionType() {
		return dimensionType;
	}

	/**
	 * @return the properties of the dimension
	 */
	public Properties getProperties() {
		return properties;
	}

	/**
	 * @return the measure groups the dimension belongs to
	 */
	public List<String> getMeasureGroups() {
		return measureGroups;
	}

	/**
	 * @return whether the dimension is shown to the users
	 */
	public boolean isVisible() {
		return visible;
	}

	@Override
	public String toString() {
		return "Dimension " + name + " (" + ordinal + ", " + dimensionType + ")";
	}

}
