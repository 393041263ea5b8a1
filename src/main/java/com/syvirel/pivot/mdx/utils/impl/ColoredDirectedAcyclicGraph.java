package com.syvirel.pivot.mdx.utils.impl;

import com.syvirel.pivot.mdx.MdxException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * Directed Acyclic Graph (DAG) using generic nodes.
 * Each node is created with an instance of the generic type T (e.g. a "description" or
 * a "label").
 * 
 * It provides:
 * 
 * - methods to add a node in the graph
 * - methods to count the leaves and the roots of the graph
 * - methods to walk the graph (by a given node, by the roots) through a visitor pattern
 *
 * @param <N> Node type
 * @param <T> Type of the DAG "description"
 */
public class ColoredDirectedAcyclicGraph<N,T> {

	/** Set of leaves */
	protected final Set<Wrapper> leaves = new HashSet<>();
	/** Set of roots */
	protected final Set<Wrapper> roots = new HashSet<>();

	/** Node factory */
	protected ICDAGNodeFactory<N,T> factory;

	/** Node map */
	protected final Map<N,Wrapper> nodes = new HashMap<>();

	/**
	 * Create & connect a node to its children.
	 * 
	 * @param color Node color, usually represents a label, a description...
	 * @param children Children node(s)
	 * @param args Arbitrary arguments passed to the factory
	 * @return the created node
	 */
	public N createNode(T color, List<N> children, Object... args) {

		// Every child must already be in the graph, and they are all checked before the factory is
		// called. An unknown child throws, and the graph is left unchanged.
		final List<Wrapper> childrenNodes;

		if(null == children || children.isEmpty()) {
			childrenNodes = Collections.emptyList();
		}
		else {
			childrenNodes = new ArrayList<>(children.size());

			for(N child : children) {
				Wrapper n = nodes.get(child);
				if(null == n) {
					// Reports the unknown child by its toString().
					throw new IllegalArgumentException(child.toString());
				}
				else {
					childrenNodes.add(n);
				}
			}
		}

		// New node
		N node = factory.create(color, children, args);
		// The wrapper keeps the child wrappers, while the factory receives the child nodes
		// themselves.
		Wrapper w = new Wrapper(node, childrenNodes);

		// Nodes are keyed by equals/hashCode, so a node equal to an existing one replaces its
		// entry.
		nodes.put(node, w);

		// New root
		roots.add(w);
		// Update leaves
		if (childrenNodes.isEmpty()) {
			// Only childless nodes are leaves, and the leaf set never shrinks.
			leaves.add(w);
		} else {
			// A new node is always a root. Its children stop being roots and are never re-added,
			// so roots are exactly the nodes nobody points to.
			roots.removeAll(childrenNodes);
		}

		return node;
	}

	/**
	 * @return the leaf count.
	 */
	public int getLeafCount() {
		return leaves.size();
	}

	/**
	 * @return the roots count.
	 */
	public int getRootCount() {
		return roots.size();
	}

	/**
	 * @return <code>true</code> iff the graph is empty
	 */
	public boolean isEmpty() {
		return nodes.isEmpty();
	}

	/**
	 * Walk the Graph using a visitor pattern.
	 *
	 * @param visitor
	 *            Instance of the Visitor Interface {@link INodeVisitor}
	 * @throws MdxException
	 *             Visitor method failure
	 */
	public void accept(INodeVisitor<N> visitor) throws MdxException {
		// Start walking from each root
		for (Wrapper root : roots) {
			// Roots come from a HashSet, so the order in which roots are visited is unspecified.
			visitor.visit(this, root.getContent());
		}
	}

	/**
	 * Walk the Graph using a visitor pattern starting from the input node
	 * @param visitor
	 *            Instance of the {@link INodeVisitor}.
	 * @param node
	 *            Starting point for the visit.
	 * @throws MdxException
	 *             Visitor method failure
	 */
	public void accept(INodeVisitor<N> visitor, N node) throws MdxException {
		// Only nodes created through this graph can start a walk.
		Wrapper w = nodes.get(node);
		if(null == w) {
			throw new IllegalArgumentException("Unknown node: " + node);
		}else {
			visitor.visit(this, node);
		}
	}

	/**
	 * Find the children nodes of the input node
	 * @param node Node
	 * @return the children {@link List} of nodes
     */
	public List<N> getChildren(N node) {

		Wrapper w = nodes.get(node);
		if(null == w) {
			throw new IllegalArgumentException("Unknown node: " + node);
		}

		// Returns a fresh list in creation order. Changing it does not affect the graph.
		List<N> children = new ArrayList<>(w.children.size());

		for(Wrapper child : w.children) {
			children.add(child.content);
		}

		return children;
	}

	// -------------------------------------------------------------------------
	// Types
	// -------------------------------------------------------------------------

	/**
	 * Internal Graph Node.
	 */
	protected class Wrapper {
		/** Underlying object */
		protected final N content;

		/** Children wrappers */
		protected final List<Wrapper> children;

		/**
		 * Constructor
		 * @param t Underlying object
		 * @param children Children wrappers
		 */
		protected Wrapper(N t, List<Wrapper> children) {
			this.content = t;
			this.children = children;
		}

		public N getContent() {
			return content;
		}

		@Override
		public String toString() {
			return "Wrapper [" + content + ']';
		}
	}

	/**
	 * Factory to create CDAGNode of type N.
	 * @param <N> Underlying content
	 * @param <T> DAG "color"
	 */
	public static interface ICDAGNodeFactory<N,T> {
		/**
		 * Build a graph node of type <N>
		 * @param color DAG "color"
		 * @param children Children specification(s)
		 * @param args Arbitrary list of arguments
		 * @return the corresponding graph node
		 */
		public N create(T color, List<N> children, Object... args);
	}

	/**
	 * Node Visitor
	 * @param <N> Type of the node
	 */
	public static interface INodeVisitor<N> {
		/**
		 * Visit a node of the graph
		 * @param graph Current graph
		 * @param node Visited node
		 * @throws MdxException Visitor method failure
		 */
		public void visit(ColoredDirectedAcyclicGraph<N, ?> graph, N node) throws MdxException;
	}
}
