package com.syvirel.pivot.mdx.realtime.impl;

import com.syvirel.biz.pivot.IFutureQueryResult;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.impl.Catalog;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.impl.ASelectStatementExecutor;
import com.syvirel.pivot.mdx.impl.ExpressionEvaluator;
import com.syvirel.pivot.mdx.impl.SelectStatementResolver;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IRTMdxCube;
import com.syvirel.pivot.mdx.meta.impl.RTMdxCube;
import com.syvirel.pivot.mdx.plan.impl.ContextMaintainer;
import com.syvirel.pivot.mdx.plan.impl.PassManager;
import com.syvirel.pivot.mdx.result.impl.MdxCellSet;

import java.util.Collections;
import java.util.concurrent.CountedCompleter;

/**
 * Executor for realtime MDX SELECT statements.
 */
public class RealTimeSelectExecutor extends ASelectStatementExecutor<MdxCellSet> implements AutoCloseable {

	protected ContextMaintainer contextMaintainer;

	/**
	 * {@link IMultiVersionActivePivot} the query runs on. Used to create cubes.
	 */
	protected final IMultiVersionActivePivot mvPivot;

	/**
	 * Constructor.
	 * 
	 * @param mdx The statement to parse
	 * @param mvPivot The {@link IMultiVersionActivePivot} the query runs on
	 */
	public RealTimeSelectExecutor(String mdx, IMultiVersionActivePivot mvPivot) {
		// The base executor gets an empty catalog named "Empty". The cube comes from mvPivot
		// through createCube instead.
		super(new Catalog("Empty", Collections.emptyMap()), null, mdx, null, true);

		this.mvPivot = mvPivot;
	}

	@Override
	public MdxCellSet getResult() {
		return this.cellset;
	}

	/**
	 * @return {@code true} if the cube is empty, {@code false} otherwise
	 */
	public boolean isCubeEmpty() {
		// emptyCube stays null until the base executor has determined it. Calling this earlier
		// throws IllegalStateException.
		if (null == emptyCube) {
			throw new IllegalStateException();
		}

		return emptyCube;
	}

	public PassManager getPassManager() {
		return this.passManager;
	}

	public ExpressionEvaluator getExpressionEvaluator() {
		return this.expressionEvaluator;
	}

	@Override
	protected RTMdxCube createCube(IMultiVersionActivePivot mvP) {
		// The argument is ignored. The cube is always built on the pivot passed to the
		// constructor.
		return new RTMdxCube(mvPivot);
	}

	public IRTMdxCube getCube() {
		// The resolver is read once into a local. The method returns null when no statement has
		// been resolved yet.
		final SelectStatementResolver sResolver = this.selectResolver;
		if (null != sResolver) {
			return (IRTMdxCube) sResolver.getContext().getCube();
		}

		return null;
	}

	@Override
	public void execute() throws MdxException {
		// The statement is parsed again on every call.
		parse();
		executeAfterParse(mvPivot);
	}

	public IFutureQueryResult<MdxCellSet> executeAsync(CountedCompleter<?> completer)
			throws MdxException {
		parse();
		// Asynchronous execution runs on the current heads of the multiversion pivot.
		return executeAfterParseAsync(completer, mvPivot.getHeads());
	}

	@Override
	public void close() {
		final IMdxCube cube = getCube();
		// Nothing is closed when no cube has been resolved, for example before execute.
		if (null != cube) {
			cube.close();
		}
	}

	@Override
	protected void doPlanEvaluate() throws Exception {
		super.doPlanEvaluate();

		// The cube is not empty - Generate a context dependency maintainer to track into the cellset
		if (emptyCube == false) {
			this.contextMaintainer = new ContextMaintainer(this.expressionEvaluator.getContext());
		}
	}

	/**
	 * Returns the {@link ContextMaintainer} used to track the discovered context dependencies.
	 * 
	 * @return the {@link ContextMaintainer} used to track the discovered context dependencies.
	 */
	public ContextMaintainer getContextMaintainer() {
		// Returns null when the cube was empty or before planning ran.
		return this.contextMaintainer;
	}

}
