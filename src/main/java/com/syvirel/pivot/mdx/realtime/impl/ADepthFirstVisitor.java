/*
 * Walks a colored graph of query passes so that a pass's first child is visited and processed
 * before the pass itself, and then marks the pass as visited. Subclasses supply the processing of
 * each pass kind and the whole handling of IIf passes. setContextAndRecomputeDefaultTuple is a
 * helper for subselect processing: it narrows the pivot context by the pass's subcube and
 * refreshes the default tuple.
 */
package com.syvirel.pivot.mdx.realtime.impl;

import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.impl.NonVisualSubCube;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.plan.impl.APassVisitor;
import com.syvirel.pivot.mdx.plan.impl.Pass;
import com.syvirel.pivot.mdx.plan.impl.PassManager;
import com.syvirel.pivot.mdx.utils.impl.ColoredDirectedAcyclicGraph;

import java.util.List;

/**
 * Abstract base class implementing {@link APassVisitor} in a depth-first way.<br>
 * Depth-first way here means that the children will always be executed before their parents.
 */
public abstract class ADepthFirstVisitor extends APassVisitor {

	public ADepthFirstVisitor(IExpressionEvaluator evaluator) {
		super(evaluator);
	}

	@Override
	protected void visitRegular(ColoredDirectedAcyclicGraph<Pass,?> graph, PassManager.RegularPass pass) throws MdxException {
		// The visited check stops a pass that is reached from several parents from being processed
		// twice.
		if(isVisited(pass)) return;
		// Depth-first
		List<? extends Pass> children = graph.getChildren(pass);
		// Only the first child is followed from here. A regular pass with no children is processed
		// straight away.
		if(children.size() > 0) {
			Pass previous = children.get(0);
			if (!isVisited(previous)) {
				graph.accept(this, previous);
			}
		}
		
		// Now process the pass
		process(pass);
		
		// And honors the colors
		setVisited(pass);
	}

	@Override
	protected void visitSubSelect(ColoredDirectedAcyclicGraph<Pass,?> graph, PassManager.SubSelectPass pass) throws MdxException {
		if(isVisited(pass)) return;
		// Depth-first
		List<? extends Pass> children = graph.getChildren(pass);
		if(children.size() > 0) {
			Pass previous = children.get(0);
			if (!isVisited(previous)) {
				graph.accept(this, previous);
			}
		}
		
		// Now process the pass
		process(pass);
		
		// And honors the colors
		setVisited(pass);
	}

	@Override
	protected void visitTopSelect(ColoredDirectedAcyclicGraph<Pass,?> graph, PassManager.TopSelectPass pass) throws MdxException {
		if(isVisited(pass)) return;
		// Depth-first
		List<? extends Pass> children = graph.getChildren(pass);
		// Top-select passes must have at least one child, because get(0) throws on an empty list.
		Pass previous = children.get(0);
		if (!isVisited(previous)) {
			graph.accept(this, previous);
		}
		
		// Now process the pass
		process(pass);
		
		// And honors the colors
		setVisited(pass);
	}

	@Override
	protected void visitVisualTotals(ColoredDirectedAcyclicGraph<Pass,?> graph, PassManager.VTPass pass) throws MdxException {
		if(isVisited(pass)) return;
		// Depth-first
		List<? extends Pass> children = graph.getChildren(pass);
		// The first child is also handed to process, so the visual totals pass can build on that
		// child's result.
		Pass previous = children.get(0);
		if (!isVisited(previous)) {
			graph.accept(this, previous);
		}
		
		// Now process the pass
		process(pass, previous);
		
		// And honors the colors
		setVisited(pass);
	}

	@Override
	protected void visitIif(ColoredDirectedAcyclicGraph<Pass,?> graph, PassManager.IIfPass pass) throws MdxException {
		if(isVisited(pass)) return;
		// The traversal order for IIf passes is left wholly to doVisitIif, and this method only
		// guards and marks the pass.
		doVisitIif(graph, pass);
		setVisited(pass);
	}

	/**
	 * Chooses the non-visual or the visual subcube from the select's flag. It reuses the subcube
	 * cached on the pass, or computes one from the pass's computed axes, and then stores it back
	 * on the pass for later runs.
	 */
	protected void setContextAndRecomputeDefaultTuple(PassManager.SubSelectPass pass) {
		ISet[] axes = pass.getComputedAxes();
		IActivePivotContext apCtx = evaluator.getContext().getPivotContext();
		if(pass.getSelect().getIsNonVisual()) {
			NonVisualSubCube cachedVal = pass.getNonVisualSubcube();
			NonVisualSubCube val = cachedVal == null ? MdxUtil.computeNonVisualSubCube(axes) : cachedVal;
			NonVisualSubCube oldVal = apCtx.get(NonVisualSubCube.class);
			// The first subcube in the context is stored as it is. Later ones are intersected with
			// it, so nested subselects only ever narrow the area, for example a subselect on a
			// region followed by one on a city within it.
			if(oldVal == null) {
				apCtx.set(NonVisualSubCube.class, val);
			} else {
				apCtx.set(NonVisualSubCube.class, oldVal.intersect(val));
			}
			pass.setNonVisualSubcube(val);
		} else {
			ISubCubeProperties cachedVal = pass.getVisualSubcube();
			ISubCubeProperties val = cachedVal == null ? MdxUtil.computeVisualSubCube(axes) : cachedVal;
			ISubCubeProperties oldVal = apCtx.get(ISubCubeProperties.class);
			if(oldVal == null) {
				apCtx.set(ISubCubeProperties.class, val);
			} else {
				apCtx.set(ISubCubeProperties.class, oldVal.intersect(val));
			}
			pass.setVisualSubcube(val);
		}

		// update default member tuple after each pass
		NonVisualSubCube nonVisuals = apCtx.get(NonVisualSubCube.class);
		// Only the non-visual subcube affects the default tuple, and null is passed when the
		// context holds none.
		evaluator.getContext().recomputeDefaultTuple(nonVisuals == null ? null : nonVisuals.toSubCubeProperties());
	}

	protected abstract void process(PassManager.RegularPass pass) throws MdxException;
	protected abstract void process(PassManager.SubSelectPass pass) throws MdxException;
	/**
	 * The VT variant gets the previous child pass that was visited before it.
	 */
	protected abstract void process(PassManager.VTPass pass, Pass previous) throws MdxException;
	protected abstract void process(PassManager.TopSelectPass pass) throws MdxException;
	protected abstract void doVisitIif(ColoredDirectedAcyclicGraph<Pass,?> graph, PassManager.IIfPass pass) throws MdxException;
	
}
