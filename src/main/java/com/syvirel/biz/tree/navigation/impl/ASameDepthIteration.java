package com.syvirel.biz.tree.navigation.impl;

import com.syvirel.biz.tree.ITreeProcedure;
import com.syvirel.biz.tree.impl.ATwoSidesCompositionProcedureSkeleton;

import java.util.Iterator;

/**
 * Iteration on a hierarchical structure recursively.
 * During a first execution of a {@link ITreeProcedure#execute(Object)},
 * the algorithm iterates recursively on children {@link #getChildrenIterator(Object)}.
 * During a next execution of a {@link ITreeProcedure#next(Object)},
 * the algorithm iterates on elements for which {@link #getParent(Object)} hold the tested node
 * and recursively on children {@link #getChildrenIterator(Object)}.
 *
 * @param <E> the type of the nodes
*/
public abstract class ASameDepthIteration<E>  {

	/**
	 * Iterates over an hierarchical structure recursively, without any order between elements.
	 * @param <R> the output type of the procedure
	 * @param node the root node
	 * @param proc the procedure to use
	 * @return whether the iteration has ended
	 */
	public <R> boolean execute(E node, ITreeProcedure<? super E, ? extends R> proc) {
		// A new skeleton is built on every call, so no state carries over between executions;
		// subclasses only supply the children, siblings and parent navigation.
		ATwoSidesCompositionProcedureSkeleton<E, R> compSkeleton = new ATwoSidesCompositionProcedureSkeleton<>(
				proc,
				this::getChildrenIterator,
				this::getSiblingsIterator,
				this::getParent);
		// The result is whatever the skeleton reports as whether the iteration has ended.
		return compSkeleton.execute(node);
	}

	/**
	 * Returns the iterator on the children of a node.
	 *
	 * @param node the node whose children are iterated over
	 * @return an iterator on children
	 */
	protected abstract Iterator<? extends E> getChildrenIterator(E node);

	/**
	 * Returns the iterator on the siblings of the node (the children of its parent except itself).
	 *
	 * @param node the node whose siblings are iterated over
	 * @return an iterator on siblings
	 */
	protected abstract Iterator<? extends E> getSiblingsIterator(E node);

	/**
	 * @param node the node whose parent is returned
	 * @return the parent of node
	 */
	protected abstract E getParent(E node);

}
