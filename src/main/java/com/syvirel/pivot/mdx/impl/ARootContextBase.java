package com.syvirel.pivot.mdx.impl;

import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.pivot.mdx.ExecutionFlag;
import com.syvirel.pivot.mdx.IContextBase;
import com.syvirel.pivot.mdx.IFlag;
import com.syvirel.pivot.mdx.ResultFlag;
import com.syvirel.pivot.mdx.meta.IMdxCube;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * <p>
 * Base definition for the context of an MDX query. Provides methods to save and
 * restore the context. The actual state of the context is detailed by the
 * {@link ContextBaseState} class.
 * </p>
 * 
 * @param <S>
 */
public abstract class ARootContextBase<S extends ARootContextBase.ContextBaseState> implements IContextBase {

	/** Logger */
	protected static final Logger logger = Logger.getLogger("syvirel.activepivot.mdx", "activepivot-mdx");
	
	/** The cube of which we handle the MDX Queries */
	protected final IMdxCube cube;

	/** The pool used to retrieve the context */
	protected final ThreadLocal<ContextPool<S>> contextPool;

	// ------------------------------------------
	// CONSTRUCTION
	// ------------------------------------------

	/**
	 * Base Constructor
	 * 
	 * @param cube
	 */
	public ARootContextBase(IMdxCube cube) {
		this.cube = cube;
		// The ThreadLocal gives each thread its own pool, so push and pop from concurrent queries
		// on the same context base do not interfere.
		this.contextPool = new ThreadLocal<ContextPool<S>>();
	}

	// ------------------------------------------
	// METHODS
	// ------------------------------------------

	/**
	 * @return The helper for the State used in Generic Methods
	 */
	protected abstract IContextStateHelper<S> getStaticContextHelper();

	@Override
	public IMdxCube getCube() {
		return cube;
	}

	@Override
	public IActivePivotContext getPivotContext() {
		return cube.getVersion().getContext();
	}

	@Override
	public IMdxContext getMdxContext() {
		return cube.getMdxContext();
	}

	/**
	 * @return the context pool of the current thread, created on first use
	 */
	protected ContextPool<S> getContextPool() {
		ContextPool<S> pool = contextPool.get();
		if (pool == null) {
			// The pool is created on the first use in each thread. Nothing here removes it, so it
			// stays with the thread.
			pool = new ContextPool<S>(getStaticContextHelper());
			contextPool.set(pool);
		}
		return pool;
	}

	@SuppressWarnings("unchecked")
	@Override
	public S snapshot() {
		// Returns a copy; later flag changes on the current state do not reach it.
		return (S) currentState().clone();
	}

	@Override
	public void push() {
		getContextPool().push();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void push(IContextState state) {
		// The new level starts as a copy of the previous one and is then overwritten with the
		// given state, leaving the outer level untouched.
		getContextPool().push();
		set(state);
	}

	@Override
	public void pop() {
		getContextPool().pop();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void set(IContextState state) {
		S cs = currentState();
		// The class must match exactly, not just be a subclass, before transfer casts the state to
		// S.
		if (state.getClass() != cs.getClass()) {
			throw new IllegalArgumentException(state.toString());
		}
		getStaticContextHelper().transfer((S) state, cs);
	}

	protected S currentState() {
		return getContextPool().current();
	}

	// ------------------------------------------
	// HANDLING FLAGS
	// ------------------------------------------

	@Override
	public Set<ExecutionFlag> currentExecutionFlags() {
		return currentState().getExecutionFlags();
	}

	@Override
	public Set<ResultFlag> currentResultFlags() {
		return currentState().getResultFlags();
	}

	@Override
	public boolean has(IFlag flag) {
		// Any flag whose class is not exactly ExecutionFlag is treated as a ResultFlag. In set,
		// such a flag is cast to ResultFlag, which throws for other IFlag types.
		return flag.getClass() == ExecutionFlag.class ? currentExecutionFlags().contains(flag) : currentResultFlags().contains(flag);
	}

	@Override
	public void set(IFlag flag, boolean state) {
		if (flag.getClass() == ExecutionFlag.class) {
			if (state) {
				currentExecutionFlags().add((ExecutionFlag) flag);
			} else {
				currentExecutionFlags().remove(flag);
			}
		} else {
			if (state) {
				currentResultFlags().add((ResultFlag) flag);
			} else {
				currentResultFlags().remove(flag);
			}
		}
	}

	@Override
	public boolean hasAndSet(IFlag flag, boolean state) {
		// Returns the previous value, so a caller can restore it afterwards with set(flag, was).
		final boolean was = has(flag);
		set(flag, state);
		return was;
	}

	// ------------------------
	// INTERNAL CLASSES
	// ------------------------

	/**
	 * Interface defining necessary methods to handle the <code>ContextPool</code>
	 * 
	 * @param <S>
	 */
	public interface IContextStateHelper<S extends ContextBaseState> {

		/**
		 * Creates a new state.
		 * 
		 * @return the new state
		 */
		S create();

		/**
		 * Used when creating sub-context: copies the "from" context into "to".
		 * 
		 * @param from
		 * @param to
		 */
		void transfer(S from, S to);

		/**
		 * Free the source context if it held any.
		 * 
		 * @param sourceContext
		 */
		void freeContext(S sourceContext);
	}

	/**
	 * @param <S> type of managed state
	 * 
	 *            Utility class implementing a pool of {@link ContextBaseState} used
	 *            to save and restore states
	 */
	protected static class ContextPool<S extends ContextBaseState> {

		/** The helper object to extract/format execution/measures flags */
		protected final IContextStateHelper<S> helper;

		/**
		 * The states of the pool. Grows by one state each time a deeper level
		 * is reached in MDX query evaluation.
		 */
		protected final List<S> list;

		/** The current position in the stack */
		protected int pos;

		/**
		 * Constructor.
		 * 
		 * @param helper
		 *            Helper object used to convert context fields
		 */
		public ContextPool(IContextStateHelper<S> helper) {
			this.list = new ArrayList<S>();
			this.helper = helper;
			list.add(helper.create());
			this.pos = 0;
		}

		/**
		 * @return The fields at the current level.
		 */
		protected S current() {
			return this.list.get(pos);
		}

		/**
		 * Saves the current context fields and copy of the new context.
		 */
		protected void push() {
			// States above pos survive pop and are reused here by overwriting them. The list
			// therefore only grows when a new maximum depth is reached.
			if (pos < list.size() - 1) {
				final S old = current();
				helper.transfer(old, list.get(pos + 1));
			} else {
				@SuppressWarnings("unchecked")
				final S newS = (S) this.current().clone();
				// This depth is reached for the first time; clone copies the flag sets, so the two
				// levels never share them.
				list.add(newS);
			}
			pos++;
		}

		/**
		 * Pops the Context State previously saved in this pool.
		 */
		protected void pop() {
			// The assert only runs with assertions enabled. Without it, popping at level 0 sets
			// pos to -1, and the next current() throws IndexOutOfBoundsException.
			assert pos > 0;
			// The state stays in the list for reuse by the next push. freeContext lets the helper
			// release what the state holds before it is left.
			helper.freeContext(current());
			pos--;
		}

	}

	/**
	 * Simple Context class containing execution and result flags.
	 * 
	 */
	protected static class ContextBaseState implements IContextState {

		/** Execution Flags */
		protected Set<ExecutionFlag> execFlags = EnumSet.noneOf(ExecutionFlag.class);

		/** Result Flags */
		protected Set<ResultFlag> resultFlags = EnumSet.noneOf(ResultFlag.class);

		/**
		 * @return the execution flags
		 */
		public Set<ExecutionFlag> getExecutionFlags() {
			return execFlags;
		}

		/**
		 * @return the result flags
		 */
		public Set<ResultFlag> getResultFlags() {
			return resultFlags;
		}

		@Override
		public ContextBaseState clone() {
			ContextBaseState clone = null;
			try {
				clone = (ContextBaseState) super.clone();
				// The flag sets are copied, so changes to the clone's flags never show in the
				// original.
				clone.execFlags = EnumSet.copyOf(execFlags);
				clone.resultFlags = EnumSet.copyOf(resultFlags);
			} catch (CloneNotSupportedException e) {
				// Should not happen
			}
			return clone;
		}

		// ------------------------------------------
		// UTILITY METHODS
		// ------------------------------------------

		@Override
		public String toString() {
			final StringBuilder builder = new StringBuilder();
			builder.append(this.getClass().getSimpleName());
			builder.append(" [execFlags=");
			builder.append(execFlags);
			builder.append(", resultFlags=");
			builder.append(resultFlags);
			builder.append(']');
			return builder.toString();
		}
	}

	/**
	 * Static Singleton-like Instance of {@link IContextStateHelper} used for
	 * {@link ContextBaseState}.
	 */
	protected static class ContextBaseStateHelper implements IContextStateHelper<ContextBaseState> {

		/** INSTANCE */
		protected static final ContextBaseStateHelper INSTANCE = new ContextBaseStateHelper();

		@Override
		public ContextBaseState create() {
			return new ContextBaseState();
		}

		@Override
		public void transfer(ContextBaseState from, ContextBaseState to) {
			// Clear then add makes 'to' equal to 'from' while keeping its own set instances.
			to.getExecutionFlags().clear();
			to.getExecutionFlags().addAll(from.getExecutionFlags());

			to.getResultFlags().clear();
			to.getResultFlags().addAll(from.getResultFlags());
		}

		@Override
		public void freeContext(ContextBaseState sourceContext) {
			// NOTHING TO DO !
		}

	}

}
