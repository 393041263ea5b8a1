package com.syvirel.pivot.mdx.plan.impl;

import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.impl.ActivePivotContext;
import com.syvirel.biz.pivot.query.IQueryCache;
import com.syvirel.pivot.mdx.IContextBase;
import com.syvirel.pivot.mdx.IExecutionContext;

import java.util.LinkedList;

/**
 * Helper class for the context maintenance in the context of the context
 * propagation subrequests.
 */
public class ContextMaintainer {

	/**
	 * Execution context of the querier
	 */
	protected final IExecutionContext executionContext;
	
	/**
	 * Pivot context in which the sub-queries are executed
	 */
	protected final IContextSnapshot activePivotContext;
	
	/**
	 * MDX context in which the sub-queries are executed
	 */
	protected final IContextBase.IContextState mdxContext;
	
	
	
	/**
	 * Stores the {@link IActivePivotContext} field values for a given thread
	 */
	protected final ThreadLocalSnapStack contextSnapStack;
	/**
	 * Keeps track of the previous context
	 */
	protected IActivePivotContext previousContext;
	
	/**
	 * Constructor
	 */
	public ContextMaintainer(IExecutionContext executionContext) {
		// The pivot context, without its query cache, and the MDX context are captured once here.
		// Every push re-applies these captured values.
		super();
		this.contextSnapStack = new ThreadLocalSnapStack();
		this.executionContext = executionContext;
		this.activePivotContext 
			= ActivePivotContext.getAllUserExcept(
					executionContext.getPivotContext(),
					IQueryCache.class
					);
		this.mdxContext = executionContext.snapshot();
		
	}

	/**
	 * Push the context for the subquery
	 */
	public void push() {
		// The current user values are saved on this thread's stack before the context is cleared.
		// pop restores them in reverse order.
		this.executionContext.push();
		
		IActivePivotContext apContext = this.executionContext.getPivotContext();
		// All pushes must act on the same pivot context object, because pop restores into
		// previousContext.
		assert previousContext==null || apContext == previousContext 
			: "The previous context should either not be defined or equal to the current one "
			+ previousContext
			+", current context is "
			+apContext;
		this.previousContext = apContext;
		IContextSnapshot apState = apContext.getAllUser();
		contextSnapStack.get().push(apState);
		
		apContext.clear();
		apContext.setAll(activePivotContext);
		IQueryCache apCache = apState.get(IQueryCache.class);
		// The captured values never hold the query cache, so the one in use before the push is
		// carried over.
		if(apCache!=null && apContext.get(IQueryCache.class) == null ) {
			apContext.set(IQueryCache.class, apCache);//keep the current query cache when none is set
		}
		
		executionContext.set(mdxContext);
	}

	/**
	 * Pop the context after a sub query
	 */
	public void pop() {
		// Must be called on the thread that pushed, since the saved values live in a per-thread
		// stack.
		this.executionContext.pop();
		
		IActivePivotContext apContext = previousContext;
		apContext.clear();
		
		IContextSnapshot apState = contextSnapStack.get().pop();
		// An empty snapshot leaves the context cleared.
		if(!apState.getContextValues().isEmpty()) {
			apContext.setAll(apState);
		}
	}
	
	 /**
	  * One stack per thread, so nested pushes unwind in LIFO order without mixing threads.
	  */
	 protected static class ThreadLocalSnapStack extends ThreadLocal<LinkedList<IContextSnapshot>> {
			@Override
			protected LinkedList<IContextSnapshot> initialValue() {
				return new LinkedList<IContextSnapshot>();
			}
	}

	
}
