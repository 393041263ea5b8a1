package com.syvirel.pivot.mdx.impl;

import com.syvirel.pivot.mdx.IExecutionContext;
import com.syvirel.pivot.mdx.IExpressionExecutor;
import com.syvirel.pivot.mdx.plan.impl.Pass;
import com.syvirel.pivot.mdx.plan.impl.PassManager;

/**
 * Base class for expression executor.
 */
public abstract class ExpressionExecutor<C extends IExecutionContext, V> implements IExpressionExecutor<C, V> {

	/** Execution context. */
	protected final C context;

	/** Reference to the pass manager. Used to retrieve cell result from last pass. */
	protected final PassManager passManager;

	/**
	 * Constructor.
	 *
	 * @param context Evaluation context
	 * @param passManager Reference to the pass manager. Used to retrieve cell result from last pass.
	 */
	public ExpressionExecutor(C context, PassManager passManager) {
		this.context = context;	
		this.passManager = passManager;
	}

	protected PassManager getPassManager() {
		return passManager;
	}

	protected Pass getCurrentPass() {
		// The current pass is looked up by the ordinal stored in the context. The context, not
		// this executor, holds the pass state.
		return passManager.getPass(context.getCurrentPassOrdinal());
	}

	protected void setCurrentPass(int index) {
		context.setCurrentPassOrdinal(index);
	}

	protected void setCurrentPass(Pass pass) {
		// A null pass maps to ordinal -1, so a null returned by getCurrentPass can be restored the
		// same way as a real pass.
		if(pass==null){
			context.setCurrentPassOrdinal(-1);
		}else{
			context.setCurrentPassOrdinal(pass.getIndex());
		}
	}

	@Override
	public C getContext() {
		return context;
	}

}
