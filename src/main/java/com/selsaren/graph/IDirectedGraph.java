package com.selsaren.graph;

import java.util.Collection;
import java.util.Map;

/**
 * A directed graph: nodes, each with a value, and labelled edges from a node to another.
 *
 * @param <N> type of the nodes
 * @param <V> type of the node values
 * @param <E> type of the edge labels
 */
public interface IDirectedGraph<N, V, E> {

	/**
	 * @return the nodes, in the order they were added
	 */
	Collection<N> getNodes();

	/**
	 * @param node a node
	 * @return the value of the node
	 */
	V getValue(N node);

	/**
	 * @param node a node
	 * @return the label of each edge leaving the node, by target node
	 */
	Map<N, E> getEdges(N node);
}
