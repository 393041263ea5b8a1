package com.syvirel.pivot.mdx.utils;

import java.util.Collection;
import java.util.Set;

/**
 * Index of named elements, looked up by name (case sensitive or not).
 *
 * @param <T> type of the indexed elements
 */
public interface IMdxIndex<T> {

	/**
	 * @return the ids of the indexed elements
	 */
	Set<String> getUniqueIds();

	/**
	 * @return whether the index holds no element
	 */
	boolean isEmpty();

	/**
	 * @param element an element to index
	 * @throws IllegalStateException if an element with the same id is already indexed
	 */
	void add(T element) throws IllegalStateException;

	/**
	 * @param elements elements to index
	 */
	void addAll(Collection<? extends T> elements);

	/**
	 * Removes all the elements.
	 */
	void clear();

	/**
	 * @param name a name
	 * @return the element with this name, <code>null</code> if none
	 */
	T find(String name);

}
