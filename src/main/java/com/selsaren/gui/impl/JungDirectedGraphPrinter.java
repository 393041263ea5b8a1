package com.selsaren.gui.impl;

import com.selsaren.graph.IDirectedGraph;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import edu.uci.ics.jung.algorithms.layout.FRLayout;
import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.graph.DirectedSparseGraph;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.control.DefaultModalGraphMouse;

import java.awt.Dimension;
import java.awt.Paint;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Shows a {@link IDirectedGraph} in a window, drawn with JUNG. The vertex labels and fill colours
 * are computed from each node and its value.
 *
 * @param <N> type of the nodes
 * @param <V> type of the node values
 * @param <E> type of the edge labels
 */
public class JungDirectedGraphPrinter<N, V, E> {

	/** Size of the window */
	protected static final Dimension SIZE = new Dimension(1024, 768);

	/** True if {@link #print(String, IDirectedGraph)} waits until the window is closed */
	protected final boolean blocking;

	/** Label of a vertex, from its node and value */
	protected Function<IPair<N, V>, String> vertexLabelTransformer;

	/** Fill colour of a vertex, from its node and value */
	protected Function<IPair<N, V>, Paint> vertexFillPaintTransformer;

	/**
	 * @param blocking true if {@link #print(String, IDirectedGraph)} waits until the window is
	 *        closed
	 */
	public JungDirectedGraphPrinter(boolean blocking) {
		this.blocking = blocking;
	}

	/**
	 * @param transformer gives the label of a vertex from its node and value
	 */
	public void setVerticeLabelTransformer(Function<IPair<N, V>, String> transformer) {
		this.vertexLabelTransformer = transformer;
	}

	/**
	 * @param transformer gives the fill colour of a vertex from its node and value
	 */
	public void setVertexFillPaintTransformer(Function<IPair<N, V>, Paint> transformer) {
		this.vertexFillPaintTransformer = transformer;
	}

	/**
	 * Shows the graph in a new window. When the printer is blocking, returns once the window is
	 * closed (or the calling thread is interrupted).
	 *
	 * @param title title of the window
	 * @param graph the graph to show
	 */
	public void print(final String title, final IDirectedGraph<N, V, E> graph) {
		// Nodes and edges are copied into the JUNG graph now. The labels and colours read
		// graph.getValue each time a vertex is drawn.
		final DirectedSparseGraph<N, Edge<N, E>> jungGraph = new DirectedSparseGraph<>();
		for (N node : graph.getNodes()) {
			jungGraph.addVertex(node);
		}
		for (N from : graph.getNodes()) {
			for (Map.Entry<N, E> e : graph.getEdges(from).entrySet()) {
				// A new Edge for every edge. Edge keeps the identity equals, so edges with equal
				// ends and labels stay distinct objects.
				jungGraph.addEdge(new Edge<N, E>(from, e.getKey(), e.getValue()), from, e.getKey());
			}
		}

		final Layout<N, Edge<N, E>> layout = new FRLayout<>(jungGraph);
		layout.setSize(SIZE);
		final VisualizationViewer<N, Edge<N, E>> viewer = new VisualizationViewer<>(layout, SIZE);
		if (null != vertexLabelTransformer) {
			// Read into a local, so a setter call after print does not change a window already
			// shown.
			final Function<IPair<N, V>, String> labels = vertexLabelTransformer;
			viewer.getRenderContext().setVertexLabelTransformer(n -> multiLine(labels.apply(new Pair<N, V>(n, graph.getValue(n)))));
		}
		if (null != vertexFillPaintTransformer) {
			final Function<IPair<N, V>, Paint> paints = vertexFillPaintTransformer;
			viewer.getRenderContext().setVertexFillPaintTransformer(n -> paints.apply(new Pair<N, V>(n, graph.getValue(n))));
		}
		// A null label is drawn as empty text instead of "null".
		viewer.getRenderContext().setEdgeLabelTransformer(e -> null == e.label ? "" : String.valueOf(e.label));
		viewer.setGraphMouse(new DefaultModalGraphMouse<N, Edge<N, E>>());

		final CountDownLatch closed = new CountDownLatch(1);
		// The frame is created and shown on the Swing event thread. The viewer is built on the
		// calling thread before that.
		SwingUtilities.invokeLater(() -> {
			final JFrame frame = new JFrame(title);
			// DISPOSE_ON_CLOSE is what fires windowClosed. With HIDE_ON_CLOSE the latch would
			// never count down, and a blocking print would wait forever.
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent event) {
					closed.countDown();
				}
			});
			frame.getContentPane().add(viewer);
			frame.pack();
			frame.setVisible(true);
		});

		if (blocking) {
			try {
				// A blocking print called from the event thread never returns, because the frame
				// is only shown by a later event on that same thread.
				closed.await();
			} catch (InterruptedException e) {
				// The interrupt flag is set again so the caller sees it. print returns with the
				// window still open.
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * @param label a label
	 * @return the label, turned into HTML when it spans several lines, since the vertex labels
	 *         are drawn on a single line otherwise
	 */
	protected static String multiLine(String label) {
		if (null == label || label.indexOf('\n') < 0) {
			return label;
		}
		// The ampersand is escaped first, or the ampersands of the other entities would be escaped
		// again. For example "a<b\nc" gives "<html>a&lt;b<br>c</html>".
		final String escaped = label.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<html>" + escaped.replace("\n", "<br>") + "</html>";
	}

	/**
	 * An edge of the JUNG graph: JUNG needs a distinct object per edge, while labels may repeat.
	 *
	 * @param <N> type of the nodes
	 * @param <E> type of the edge labels
	 */
	protected static class Edge<N, E> {

		/** Source node */
		protected final N from;

		/** Target node */
		protected final N to;

		/** Label */
		protected final E label;

		/**
		 * @param from source node
		 * @param to target node
		 * @param label label
		 */
		protected Edge(N from, N to, E label) {
			this.from = from;
			this.to = to;
			this.label = label;
		}

		@Override
		public String toString() {
			return from + " -> " + to + (null == label ? "" : " " + label);
		}
	}
}
