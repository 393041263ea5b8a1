package com.syvirel.pivot.mdx.impl;

import com.syvirel.pivot.mdx.ExecutionFlag;
import com.syvirel.pivot.mdx.IExecutionContext;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.statement.IFunctionCall;

import java.util.Deque;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * {@link IExecutionContext} aware {@link IResolvedExpressionVisitor}.
 * <p>
 * Provides a default behavior for {@link IExecutionContext} changes around the visit of an {@link IFunctionCall}:
 * the execution flags of the current context are saved before and restored after the visit.
 */
public abstract class AContextVisitor<C extends IExecutionContext, V> extends AResolvedExpressionVisitor<V> {
	/**
	 * The visitor's execution context
	 */
	protected final C context;

	/**
	 * {@link EnumSet} internal pool
	 */
	protected final ThreadLocal<Deque<Set<ExecutionFlag>>> execFlagSetPool = new ThreadLocal<Deque<Set<ExecutionFlag>>>() {
		// Each thread gets its own deque, so the pool needs no locking, and a set freed on one
		// thread is only reused on that thread.
		@Override
		protected Deque<Set<ExecutionFlag>> initialValue() {
			return new LinkedList<>();
		}
	};

	/**
	 * Builds an {@link AContextVisitor} associated with the specified {@link IExecutionContext}.
	 * 
	 * @param context the {@link IExecutionContext} read at each visit
	 */
	public AContextVisitor(C context) {
		this.context = context;
	}

	/**
	 * Returns a reusable {@link EnumSet} for {@link ExecutionFlag}s.
	 * 
	 * @return a pooled set, or a new empty {@link EnumSet} of {@link ExecutionFlag}s if the pool is empty
	 */
	protected Set<ExecutionFlag> allocateECache() {
		// poll() returns null when this thread's pool is empty, which triggers a fresh allocation.
		Set<ExecutionFlag> eFlag = execFlagSetPool.get().poll();
		if (eFlag == null) {
			return EnumSet.noneOf(ExecutionFlag.class);
		}
		return eFlag;
	}

	/**
	 * Releases the specified {@link EnumSet}.
	 * 
	 * @param cache the set to give back to the pool
	 */
	void freeECache(Set<ExecutionFlag> cache) {
		// Sets go back uncleared and at the head, so nested visits reuse the most recently freed
		// set first.
		execFlagSetPool.get().offerFirst(cache);
	}

	/**
	 * Clears {@link EnumSet#clear()} the specified set and then copies the specified source set.
	 * 
	 * @param from initialized
	 * @param to uninitialized
	 */
	void transfer(Set<ExecutionFlag> from, Set<ExecutionFlag> to) {
		// Needed because pooled sets still hold the flags of their previous use.
		to.clear();
		to.addAll(from);
	}

	/**
	 * Saves the {@link IExecutionContext}'s {@link ExecutionFlag}s then delegate the visit to the backing visitor
	 * before restoring the {@link ExecutionFlag}s modified by the backing visitor. This effectively constitutes an
	 * inter-visit isolation. Also, the visitor's {@link IExecutionContext} is guaranteed to be {@link ResultFlag} free.
	 * 
	 * @return result of {@link #contextVisit(IFunctionCall)}
	 * @see #contextVisit(IFunctionCall)
	 */
	@Override
	public V visit(IFunctionCall functionCall) throws MdxException {

		Set<ExecutionFlag> ecache = allocateECache();
		// Snapshot taken before the visit so any flag changes made by contextVisit can be undone.
		transfer(context.currentExecutionFlags(), ecache);
		// Cleared so the result flags seen after the call come only from this visit.
		context.currentResultFlags().clear();
		try {
			return contextVisit(functionCall);
		} finally {
			// In finally so the flags are restored even when contextVisit throws. They are copied
			// into the context's own set rather than replacing it.
			transfer(ecache, context.currentExecutionFlags());
			// Freed only after the restore, since ecache is still read just above.
			freeECache(ecache);
		}
	}

	/**
	 * Delegate context aware {@link IFunctionCall} visit. The visitor's {@link IExecutionContext#currentExecutionFlags()}
	 * stays unmodified while visiting {@link IFunctionCall}'s dependencies that may have altered the
	 * {@link IExecutionContext#currentResultFlags()}.
	 * 
	 * @return the visit result
	 */
	public abstract V contextVisit(IFunctionCall functionCall) throws MdxException;
}
