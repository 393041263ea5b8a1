package com.syvirel.pivot.mdx.impl;

import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;
import com.syvirel.pivot.mdx.IContextBase;
import com.syvirel.pivot.mdx.IExecutionContext;
import com.syvirel.pivot.mdx.MdxRuntimeException;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.Tuple;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.statement.IFunctionCall;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract base class for all {@link IExecutionContext} implementations.
 * The default tuple is set upon construction and may be recomputed
 * against a sub-cube.
 */
public abstract class ARootExecutionContext
		extends ARootContextBase<ARootExecutionContext.ExecContextState> implements IExecutionContext {
	
	protected final Map<IFunctionCall, Map<String, Object>> parameters = new HashMap<IFunctionCall, Map<String,Object>>();
	
	/** Default tuple, the one we had at affectation (one element for each hierarchy). */
	protected final ITuple initialDefaultTuple;
	
	/** Default tuple (one element for each hierarchy). */
	protected ITuple defaultTuple;
	/**
	 * This is a variable used only in a specific case: the real expected
	 * context at execution is not the one found when arriving at the query
	 * execution, but the one found when we finished to slice the cube.
	 */
	protected ITuple slicedContext;
	
	/**
	 * Constructor, initializing the default context.
	 * 
	 * @param baseDelegate the base context.
	 */
	public <C extends IContextBase> ARootExecutionContext(C baseDelegate) {
		super(baseDelegate.getCube());

		IMdxMember[] defaultTupleMembers = new IMdxMember[cube.getHierarchyCount()];
		for (int i = 0; i < defaultTupleMembers.length; ++i)
			defaultTupleMembers[i] = cube.getHierarchy(i).getDefaultMember();

		this.initialDefaultTuple = new Tuple(defaultTupleMembers, false);
		// Both fields start as the same instance. Only defaultTuple is ever replaced, so
		// initialDefaultTuple stays the fallback for hierarchies whose default member cannot be
		// resolved.
		this.defaultTuple = this.initialDefaultTuple;
	}

	@Override
	public ITuple getDefaultContext() {
		return this.defaultTuple;
	}
	
	@Override
	public ITuple getInitialDefaultContext() {
		return this.initialDefaultTuple;
	}
	
	/**
	 * Just recompute the default context using the actual sub-cube from context.
	 */
	protected void recomputeDefaultTuple() {
		IMdxMember[] defaultTupleMembers = new IMdxMember[cube.getHierarchyCount()];
		for (int i = 0; i < defaultTupleMembers.length; ++i) {
			IMdxMember m = cube.getHierarchy(i).resolveDefaultMember();
			// We never allow null members as context, the default value must be
			// used instead.
			defaultTupleMembers[i] = null != m ? m : this.initialDefaultTuple.getMember(i);
		}

		// No need to check for dimension duplicates here
		this.defaultTuple = new Tuple(defaultTupleMembers, false);
	}

	@Override
	public void recomputeDefaultTuple(ISubCubeProperties sc) {
		if (sc != null) {
			IActivePivotContext c = cube.getVersion().getContext();

			ISubCubeProperties previous = c.get(ISubCubeProperties.class);
			try {
				ISubCubeProperties newSC;

				// An existing sub-cube is intersected with sc, so the new restriction can only
				// narrow what is already in place, never widen it.
				if (previous == null)
					newSC = sc;
				else
					newSC = previous.intersect(sc);

				c.set(ISubCubeProperties.class, newSC);

				recomputeDefaultTuple();
			} finally {
				// Restored in finally, so the intersected sub-cube only affects the default tuple
				// computation. The version context is left as it was even if recomputation throws,
				// and a null previous value is put back as null.
				c.set(ISubCubeProperties.class, previous);
			}
		} else
			recomputeDefaultTuple();

	}

	@Override
	public void markSlicedContext() {
		// Captured as a clone at this point, so it reflects the context when slicing finished
		// rather than later changes.
		this.slicedContext = currentTupleContext().clone();

	}

	@Override
	public ITuple getSlicedContext() {
		return this.slicedContext;
	}
	
	@Override
	public IMdxMember setMember(IMdxMember hvalue) {
		return currentTupleContext().setMember(hvalue);
	}

	@Override
	public IMdxMember[] setMembers(ITuple hvalues) {
		// Avoid performing too many requests to Thread First
		MutableTuple current = currentTupleContext();
		// olds[i] is the member replaced by hvalues' member i, in the same order, so the caller
		// can restore them.
		IMdxMember[] olds = new IMdxMember[hvalues.getHierarchyCount()];
		for (int i = 0; i < hvalues.getHierarchyCount(); ++i) {
			olds[i] = current.setMember(hvalues.getMember(i));
		}
		return olds;
	}

	@Override
	public IMdxMember[] setMembers(IMdxMember[] hvalues) {
		// Avoid performing too many requests to Thread First
		MutableTuple current = currentTupleContext();
		IMdxMember[] olds = new IMdxMember[hvalues.length];
		for (int i = 0; i < hvalues.length; ++i) {
			olds[i] = current.setMember(hvalues[i]);
		}
		return olds;
	}

	@Override
	public void setMembersQuick(IMdxMember[] hvalues) {
		// Avoid performing too many requests to Thread First
		MutableTuple current = currentTupleContext();
		// Same as setMembers, but the replaced members are not collected.
		for (int i = 0; i < hvalues.length; ++i) {
			current.setMember(hvalues[i]);
		}
	}

	@Override
	public void setMembersQuick(ITuple hvalues) {
		// Avoid performing too many requests to Thread First
		// Semantic is approximate - hierarchies not supressed from final.
		MutableTuple current = currentTupleContext();
		for (int i = 0; i < hvalues.getHierarchyCount(); ++i) {
			current.setMember(hvalues.getMember(i));
		}
	}

	@Override
	public void push(ITuple tuple) {
		// The new state is pushed first, so the members below are written into it rather than into
		// the caller's state.
		push();
		setMembersQuick(tuple);
	}

	@Override
	public ITuple getTuple() {
		// FIXME: shouldn't we use the slicer here ?
		return currentTupleContext();
	}

	public MutableTuple currentTupleContext() {
		// The state's mutable tuple is seeded from defaultTuple only on its first access. A state
		// that already holds a tuple keeps it after a later recomputeDefaultTuple.
		return this.currentState().getMutableTuple(defaultTuple);
	}

	@Override
	public Integer getCurrentOrdinalIteration(String namedSet) {
		Map<String, IPair<Integer, ITuple>> info = this.currentState().getNamedSetIterationInfo();
		// Returns null both when no iteration was ever recorded on this state and when the named
		// set is unknown.
		if (info == null)
			return null;

		IPair<Integer, ITuple> p = info.get(namedSet);
		if (p == null)
			return null;

		return p.getLeft();

	}

	@Override
	public ITuple getCurrentTupleIteration(String namedSet) {
		Map<String, IPair<Integer, ITuple>> info = this.currentState().getNamedSetIterationInfo();
		if (info == null)
			return null;

		IPair<Integer, ITuple> p = info.get(namedSet);
		if (p == null)
			return null;

		return p.getRight();
	}

	@Override
	public void setCurrentIteration(String namedSet,
			int ordinal,
			ITuple tuple) {
		IPair<Integer, ITuple> p = new Pair<Integer, ITuple>(ordinal, tuple);
		// The map is created lazily with a small capacity, and only when an iteration is first
		// recorded.
		this.currentState().getOrCreateNamedSetIterationInfo().put(namedSet, p);

	}

	@Override
	public int getCurrentPassOrdinal() {
		return this.currentState().getPassOrdinal();
	}

	@Override
	public void setCurrentPassOrdinal(int passOrdinal) {
		this.currentState().setPassOrdinal(passOrdinal);
	}

	/**
	 * @return Context-static helper.
	 */
	@Override
	protected IContextStateHelper<ExecContextState> getStaticContextHelper() {
		return ExecContextStateHelper.INSTANCE;

	}

	/**
	 * Actual inner state of this <b>single</b> context.
	 * Execution-scoped fields, pass ordinals etc.
	 */
	protected static class ExecContextState extends ARootContextBase.ContextBaseState {

		/**
		 * -1 means no pass ordinal has been set on this state.
		 */
		protected int passOrdinal = -1;

		protected MutableTuple mt;

		protected HashMap<String, IPair<Integer, ITuple>> namedSetIterationInfo;

		/** Call stack depth. */
		protected int callStackDepth = 0;

		/**
		 * Returns a mutable tuple representing the current context in which the
		 * query is evaluated. The mutable tuple is created upon the first call
		 * to this method and can then be changed by the caller.
		 * 
		 * @param defaultTuple
		 *            The default tuple to initialize the tuple on first usage.
		 * 
		 * @return The current context mutable tuple.
		 */
		public MutableTuple getMutableTuple(ITuple defaultTuple) {
			if (this.mt == null) {
				// Nothing is cached when both are null, so a later call with a tuple still
				// initialises it. transfer relies on this by passing null to read without
				// creating.
				if (defaultTuple == null)
					return null;

				// Initialize the tuple context
				// Initial contexts can be null, e.g. if the sub-cube excludes
				// all default members.
				this.mt = new MutableTuple(defaultTuple.getHierarchyCount());
				this.mt.apply(defaultTuple);
			}

			return this.mt;
		}

		/**
		 * @return The mutable tuple - may be <code>null</code> if {@link #getMutableTuple(ITuple)}
		 * was not called before
		 */
		public MutableTuple getMutableTuple() {
			return mt;
		}

		/**
		 * Sets {@link #mt} to null.
		 */
		public void clearMutableTuple() {
			mt = null;
		}

		public Map<String, IPair<Integer, ITuple>> getNamedSetIterationInfo() {
			return namedSetIterationInfo;
		}

		public Map<String, IPair<Integer, ITuple>> getOrCreateNamedSetIterationInfo() {
			if (null == this.namedSetIterationInfo) {
				this.namedSetIterationInfo = new HashMap<String, IPair<Integer, ITuple>>(2);
			}
			return this.namedSetIterationInfo;
		}

		public int getPassOrdinal() {
			return passOrdinal;
		}

		public void setPassOrdinal(int passOrdinal) {
			this.passOrdinal = passOrdinal;
		}

		protected int getCallStackDepth() {
			return this.callStackDepth;
		}

		protected void setCallStackDepth(int callStackDepth) {
			this.callStackDepth = callStackDepth;
		}

		protected void incrementCallStackDepth() {
			// The depth is incremented before the check, so a depth equal to MAX_CALL_STACK_DEPTH
			// is allowed and one more throws. The counter stays incremented when it throws.
			if (++callStackDepth > MAX_CALL_STACK_DEPTH) {
				throw new MdxRuntimeException("activepivot-mdx",
						"ERR_MAX_CALL_STACK_DEPTH_REACHED",
						new Object[] { MAX_CALL_STACK_DEPTH,
								"qfs.mdx.formula.callStackDepthLimit", mt.toString() });
			}
		}

		protected void decrementCallStackDepth() {
			callStackDepth--;
		}

		@Override
		public ARootContextBase.ContextBaseState clone() {
			ExecContextState clone = (ExecContextState) super.clone();

			// Clone the mutable tuple if there is one
			if (this.mt != null) {
				// The clone gets its own MutableTuple, so setMember on one state never changes the
				// other.
				clone.mt = new MutableTuple(this.mt.getHierarchyCount());
				clone.mt.apply(this.mt);
			} else {
				// make sure that clone is not backed by 'this.mt'
				clone.mt = null;
			}

			if (null != this.namedSetIterationInfo) {
				// Clone the named set iteration info
				clone.namedSetIterationInfo = new HashMap<String, IPair<Integer, ITuple>>(
						this.namedSetIterationInfo.size() + 1);
				for (Map.Entry<String, IPair<Integer, ITuple>> entry : this.namedSetIterationInfo
						.entrySet()) {
					// Each pair is cloned, so later updates on either state's iteration info do
					// not reach the other.
					clone.namedSetIterationInfo.put(entry.getKey(), entry.getValue().clone());
				}
			}

			return clone;

		}
	}

	/**
	 * Static helper for the handling of execution context states.
	 * One single instance is used by all execution context instances
	 */
	protected static class ExecContextStateHelper
			implements
				IContextStateHelper<ExecContextState> {
		/**
		 * Static instance.
		 */
		protected static final ExecContextStateHelper INSTANCE = new ExecContextStateHelper();

		@Override
		public ExecContextState create() {
			return new ExecContextState();
		}

		@Override
		public void freeContext(ExecContextState context) {

			// Clean up the objects of
			// the passed context for GC
			context.clearMutableTuple();
			// The map is dropped rather than cleared. getOrCreateNamedSetIterationInfo recreates
			// it when needed.
			context.namedSetIterationInfo = null;

		}

		@Override
		public void transfer(ExecContextState from,
				ExecContextState to) {
			to.getExecutionFlags().clear();
			to.getExecutionFlags().addAll(from.getExecutionFlags());
			to.getResultFlags().clear();
			to.getResultFlags().addAll(from.getResultFlags());

			// Transfer the current evaluation context (to leverage cache rather than creating
			// again...)
			MutableTuple loc = from.getMutableTuple(null);
			if (loc != null)
				to.getMutableTuple(loc).apply(loc);
			else
				to.clearMutableTuple();

			to.setPassOrdinal(from.getPassOrdinal());
			to.setCallStackDepth(from.getCallStackDepth());

			// Copy the named set iteration info
			Map<String, IPair<Integer, ITuple>> toInfo = to.getNamedSetIterationInfo();
			Map<String, IPair<Integer, ITuple>> fromInfo = from.getNamedSetIterationInfo();
			if (null != toInfo) {
				toInfo.clear();
				if (null != fromInfo) {
					// The pairs are shared with the source here, whereas clone copies each pair.
					toInfo.putAll(fromInfo);
				}
			} else if (null != fromInfo) {
				toInfo = to.getOrCreateNamedSetIterationInfo();
				toInfo.putAll(fromInfo);
			}

		}
	}

}
