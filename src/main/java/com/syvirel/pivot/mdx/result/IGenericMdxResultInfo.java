package com.syvirel.pivot.mdx.result;

import java.util.List;

/**
 * The information of an MDX result: its cube, and the hierarchies and properties of its axes and
 * cells.
 *
 * @param <C> the type of the cell properties
 * @param <M> the type of the member properties
 */
public interface IGenericMdxResultInfo<C, M> {

	/**
	 * @return the name of the queried cube
	 */
	String getCubeName();

	/**
	 * @param axis the index of an axis
	 * @return the number of hierarchies of that axis
	 */
	int getHierarchiesCount(int axis);

	/**
	 * @param axis the index of an axis
	 * @param hierarchy the index of a hierarchy of that axis
	 * @return the unique name of the hierarchy
	 */
	String getHierarchyUniqueName(int axis, int hierarchy);

	/**
	 * @param axis the index of an axis
	 * @param hierarchy the index of a hierarchy of that axis
	 * @return the member properties asked on that hierarchy, may be <code>null</code>
	 */
	List<M> getMemberProperties(int axis, int hierarchy);

	/**
	 * @return the cell properties of the result
	 */
	List<C> getCellProperties();

}
