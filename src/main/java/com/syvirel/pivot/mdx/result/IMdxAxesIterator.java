package com.syvirel.pivot.mdx.result;

import java.util.Map;

/**
 * An iterator over the axes of an MDX result, then the positions of the current axis, then the
 * members of the current position.
 *
 * @param <P> the type of the member properties
 */
public interface IMdxAxesIterator<P> {

	/**
	 * Chooses the member properties that {@link IMdxAxesIterator#getFilteredMemberProperties()}
	 * returns.
	 */
	interface IPropertyFilter {

		/**
		 * @param hierarchyUniqueName the unique name of the hierarchy of the property
		 * @param level the name of the level of the property, <code>null</code> if it has none
		 * @param property the name of the property
		 * @return <code>true</code> to keep the property
		 */
		boolean accept(String hierarchyUniqueName, String level, String property);
	}

	/**
	 * @return <code>true</code> if there is an axis after the current one
	 */
	boolean hasNextAxis();

	/**
	 * Moves to the next axis.
	 */
	void nextAxis();

	/**
	 * @return the name of the current axis
	 */
	String getAxisName();

	/**
	 * Keeps, for the current axis, the member properties the filter accepts.
	 *
	 * @param filter the filter
	 */
	void filterProperties(IPropertyFilter filter);

	/**
	 * @return <code>true</code> if there is a position after the current one on the current axis
	 */
	boolean hasNextPosition();

	/**
	 * Moves to the next position of the current axis.
	 */
	void nextPosition();

	/**
	 * @return <code>true</code> if there is a member after the current one in the current position
	 */
	boolean hasNextMember();

	/**
	 * Moves to the next member of the current position.
	 */
	void nextMember();

	/**
	 * @return the unique name of the hierarchy of the current member
	 */
	String getMemberHierarchyUniqueName();

	/**
	 * @return the values of the kept member properties for the current member
	 */
	Map<P, Object> getFilteredMemberProperties();

}
