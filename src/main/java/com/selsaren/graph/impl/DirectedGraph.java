package com.selsaren.graph.impl;

import com.selsaren.graph.IDirectedGraph;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Directed graph kept in maps: the value of each node and, for each node, the labels of the edges
 * leaving it.
 *
 * @param <N> type of the nodes
 * @param <V> type of the node values
 * @param <E> type of the edge labels
 */
public class DirectedGraph<N, V, E> implements IDirectedGraph<N, V, E> {

	/** Value of each node */
	protected final Map<N, V> values = new LinkedHashMap<>();

	/** Edges leaving each node: label by target node */
	protected final Map<N, Map<N, E>> edges = new LinkedHashMap<>();

	/**
	 * Adds a node, or changes the value of an existing one.
	 *
	 * @param node the node
	 * @param value its value
	 */
	public void addNode(N node, V value) {
		values.put(node, value);
	}

	/**
	 * Adds the edge from a node to another, or changes its label. The nodes are added if they
	 * are missing, with a null value.
	 *
	 * @param from the source node
	 * @param to the target node
	 * @param label the label of the edge
	 */
	public void setEdge(N from, N to, E label) {
		// containsKey rather than put, so an existing node keeps its value and only missing ends
		// get null.
		if (!values.containsKey(from)) {
			values.put(from, null);
		}
		if (!values.containsKey(to)) {
			values.put(to, null);
		}
		// A node's edge map is created with its first outgoing edge. A node without one has no
		// entry, and getEdges returns an empty map.
		edges.computeIfAbsent(from, n -> new LinkedHashMap<>()).put(to, label);
	}

	@Override
	public Collection<N> getNodes() {
		// The set is a read-only view in insertion order. It shows later nodes, and putting an
		// existing node again keeps its place.
		return Collections.unmodifiableSet(values.keySet());
	}

	@Override
	public V getValue(N node) {
		return values.get(node);
	}

	@Override
	public Map<N, E> getEdges(N node) {
		final Map<N, E> e = edges.get(node);
		return e == null ? Collections.<N, E> emptyMap() : Collections.unmodifiableMap(e);
	}
}
