package com.syvirel.biz.tree;

/**
 * A procedure executed on the nodes of a tree, one after the other, that computes a result.
 *
 * @param <E> the type of the nodes
 * @param <R> the type of the result
 */
public interface ITreeProcedure<E, R> {

	/**
	 * Executes the procedure on a node.
	 *
	 * @param element the node
	 * @return <code>true</code> to go on with the next nodes, <code>false</code> to stop
	 */
	boolean execute(E element);

	/**
	 * @return the result computed on the nodes seen so far
	 */
	R getResult();

	/**
	 * @return the result of the procedure when there is no node to execute it on
	 */
	R getEmptyResult();
}
