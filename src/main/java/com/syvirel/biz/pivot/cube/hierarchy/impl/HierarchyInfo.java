package com.syvirel.biz.pivot.cube.hierarchy.impl;

import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;

import java.util.Properties;

/**
 * The description of a hierarchy.
 */
public class HierarchyInfo implements IHierarchyInfo {

	/** The name of the hierarchy */
	protected final String name;

	/** The properties of the hierarchy */
	protected final Properties properties;

	/** The ordinal of the hierarchy in its cube */
	protected final int ordinal;

	/** The display folder of the hierarchy */
	protected final String folder;

	/** Whether the hierarchy is shown to the users */
	protected final boolean visible;

	/** The description of the dimension of the hierarchy */
	protected final IDimensionInfo dimensionInfo;

	/**
	 * @param name the name of the hierarchy
	 * @param properties the properties of the hierarchy, may be <code>null</code>
	 * @param ordinal the ordinal of the hierarchy in its cube, 0 for the measure hierarchy
	 * @param folder the display folder of the hierarchy, may be <code>null</code>
	 * @param visible whether the hierarchy is shown to the users
	 * @param dimensionInfo the description of the dimension of the hierarchy
	 */
	public HierarchyInfo(
			String name,
			Properties properties,
			int ordinal,
			String folder,
			boolean visible,
			IDimensionInfo dimensionInfo) {
		this.name = name;
		// A null set of properties becomes an empty one, so getProperties never returns null. A
		// given instance is kept as is, so later changes by the caller show here.
		this.properties = null == properties ? new Properties() : properties;
		this.ordinal = ordinal;
		this.folder = folder;
		this.visible = visible;
		this.dimensionInfo = dimensionInfo;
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
	public IDimensionInfo getDimensionInfo() {
		return dimensionInfo;
	}

	/**
	 * @return the properties of the hierarchy
	 */
	public Properties getProperties() {
		return properties;
	}

	/**
	 * @return the display folder of the hierarchy
	 */
	public String getFolder() {
		return folder;
	}

	/**
	 * @return whether the hierarchy is shown to the users
	 */
	public boolean isVisible() {
		return visible;
	}

	@Override
	public String toString() {
		// The dimension name qualifies the hierarchy name only when a dimension is set. For
		// example, dimension Trades, hierarchy Book and ordinal 2 give "Hierarchy Trades.Book
		// (2)". Without a dimension this gives "Hierarchy Book (2)".
		return "Hierarchy " + (null == dimensionInfo ? "" : dimensionInfo.getName() + ".") + name + " (" + ordinal + ")";
	}

}
