package com.syvirel.pivot.mdx.plan.impl;

import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.impl.ExpressionEvaluator;
import com.syvirel.pivot.mdx.plan.impl.PassManager.IIfPass;
import com.syvirel.pivot.mdx.plan.impl.PassManager.RegularPass;
import com.syvirel.pivot.mdx.plan.impl.PassManager.SubSelectPass;
import com.syvirel.pivot.mdx.plan.impl.PassManager.TopSelectPass;
import com.syvirel.pivot.mdx.plan.impl.PassManager.VTPass;
import com.syvirel.pivot.mdx.utils.impl.ColoredDirectedAcyclicGraph;
import com.syvirel.pivot.mdx.utils.impl.ColoredDirectedAcyclicGraph.INodeVisitor;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * 
 * Abstract {@link Pass}'s visitor implementation.
 * 
 *
 */
public abstract class APassVisitor implements INodeVisitor<Pass>{

	/**
	 * Visited passes.
	 */
	protected final Map<Pass,Pass> visitedPasses;
	/**
	 * Pass expression evaluator.
	 */
	protected final ExpressionEvaluator evaluator;
	
	/**
	 * Create a pass visitor.
	 * @param evaluator pass expression evaluator
	 */
	protected APassVisitor(IExpressionEvaluator evaluator) {
		// Passes are tracked by reference, not by equals(), so two equal but distinct Pass
		// instances are each visited once.
		this.visitedPasses = new IdentityHashMap<Pass,Pass>();
		// The evaluator must be an ExpressionEvaluator; any other IExpressionEvaluator fails here
		// with a ClassCastException when the visitor is built.
		this.evaluator = (ExpressionEvaluator) evaluator;
	}
	
	/**
	 * Test if a pass has already been visited.
	 * @param pass visited pass
	 * @return true if pass has already been visited
	 */
	protected boolean isVisited(Pass pass) {
		return this.visitedPasses.containsKey(pass);
	}
	
	/**
	 * Set a pass as visited.
	 * @param pass visited pass
	 */
	protected void setVisited(Pass pass) {
		// Key and value are the same pass; isVisited only checks that the key is present.
		this.visitedPasses.put(pass, pass);
	}
	
	@Override
	public void visit(ColoredDirectedAcyclicGraph<Pass,?> graph, Pass pass) throws MdxException {
		// Each cast relies on getType() matching the concrete pass class; a mismatch throws
		// ClassCastException before the visit method runs.
		switch(pass.getType()) {
		case Regular: {
			visitRegular(graph, (RegularPass)pass);
			break;
		}
		case VisualTotals: {
			visitVisualTotals(graph, (VTPass) pass);
			break;
		}
		case TopSelect: {
			visitTopSelect(graph, (TopSelectPass) pass);
			break;
		}
		case SubSelect: {
			visitSubSelect(graph, (SubSelectPass) pass);
			break;
		}
		case IIf: {
			visitIif(graph, (IIfPass) pass);
			break;
		}
		default: {
			// Unknown pass types fail fast, with the type name as the message. A new type needs a
			// case here and its own abstract visit method.
			throw new IllegalArgumentException(pass.getType().toString());
		}
		}
	}
	
	/**
	 * Visit a regular Pass.
	 * @param graph pass graph
	 * @param pass pass
	 * @throws MdxException
	 */
	protected abstract void visitRegular(
			ColoredDirectedAcyclicGraph<Pass, ?> graph, 
			RegularPass pass) throws  MdxException;
	
	/**
	 * Visit a sub select pass.
	 * @param graph pass graph
	 * @param pass pass
	 * @throws MdxException
	 */
	protected abstract void visitSubSelect(
			ColoredDirectedAcyclicGraph<Pass, ?> graph, 
			SubSelectPass pass) throws  MdxException;
	
	/**
	 * Visit a Visual Totals pass.
	 * @param graph pass graph
	 * @param pass pass
	 * @throws MdxException
	 */
	protected abstract void visitVisualTotals(
			ColoredDirectedAcyclicGraph<Pass, ?> graph, 
			VTPass pass) throws  MdxException;
	
	/**
	 * Visit an Iif pass.
	 * @param graph pass graph
	 * @param pass pass
	 * @throws MdxException
	 */
	protected abstract void visitIif(
			ColoredDirectedAcyclicGraph<Pass, ?> graph, 
			IIfPass pass) throws  MdxException;

	/**
	 * Visit a Top Select pass.
	 * @param graph pass graph
	 * @param pass pass
	 * @throws MdxException
	 */
	protected abstract void visitTopSelect(
			ColoredDirectedAcyclicGraph<Pass, ?> graph, 
			TopSelectPass pass) throws  MdxException;
}
