package com.syvirel.pivot.mdx.meta;

import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.fwk.format.IFormatter;
import com.syvirel.fwk.ordering.IComparator;

/**
 * A level of an {@link IMdxHierarchy}.
 */
public interface IMdxLevel extends IMdxOlapElement {

	/**
	 * @return the hierarchy of this level
	 */
	IMdxHierarchy getHierarchy();

	/**
	 * @return the ordinal of the level in its hierarchy
	 */
	int getOrdinal();

	/**
	 * @return the description of the underlying level
	 */
	ILevelInfo getLevelInfo();

	/**
	 * @return the comparator ordering the discriminators of the members of this level
	 */
	IComparator<Object> getComparator();

	/**
	 * @return the formatter of the captions of the members of this level, or <code>null</code>
	 */
	IFormatter getCaptionFormatter();

}
