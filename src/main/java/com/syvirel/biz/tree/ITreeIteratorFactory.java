package com.syvirel.biz.tree;

import java.util.Iterator;

/**
 * Gives, for a node of a tree, an iteration on other nodes (its children, its siblings, ...).
 *
 * @param <E> the type of the nodes
 */
@FunctionalInterface
public interface ITreeIteratorFactory<E> {

	/**
	 * @param element a node
	 * @return an iterator on the nodes related to that node
	 */
	Iterator<? extends E> create(E element);
}
