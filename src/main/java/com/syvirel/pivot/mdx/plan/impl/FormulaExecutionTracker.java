package com.syvirel.pivot.mdx.plan.impl;

import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.eval.impl.Tuples;
import com.syvirel.pivot.mdx.statement.IExpression;

import java.util.ArrayList;

/**
 * Utility class which tracks formula executed upon tuples. 
 * <br> A formula/tuple should be tracked only if no previous formula tracking covers its tuple.
 * <br> For instance tracking <c>Measure</c> on <c>CA</c> does not prevent from tracking <c>Measure</c> on <c>US</c> as the uncles tuple <c>Measure, [*]</c> has not been tracked.
 *
 */
public class FormulaExecutionTracker {
	
	/**
	 * Order is not kept, because untrack moves the last tracker into the freed slot.
	 */
	protected final ArrayList<ComputeTracker> trackers = new ArrayList<>();
	
	/**
	 * 
	 * @param t a tuple
	 * @param e an expression contributes to the tuple 
	 * @return whether the tuple is covered by an existing tracking
	 */
	public boolean covers(ITuple t, IExpression e) {
		// Trackers are scanned newest first, and the first covering tracker ends the search.
		for(int i = trackers.size() - 1; i >= 0; --i){
			if(trackers.get(i).covers(t, e)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Add a tracking for a tuple and an formula. The tuple should not been covered by an existing traker
	 * @param t a tuple
	 * @param e an expression contributes to the tuple
	 * @return the new tracker
	 */
	public ComputeTracker track(ITuple t, IExpression e){
		final ComputeTracker tracker = new ComputeTracker(t, e);
		trackers.add(tracker);
		return tracker;
	}

	/**
	 * Remove a given tracker
	 * @param t the tracker to remove
	 */
	public void untrack(ComputeTracker t){
		// The tracker is found by equals, which ComputeTracker does not override, so this is
		// identity. Removal swaps the last element into the gap, so removing a tracker costs no
		// shifting.
		final int i = trackers.indexOf(t);
		if(i < 0){
			return;
		}
		if(i != trackers.size() - 1){
			trackers.set(i, trackers.get(trackers.size() - 1));
		}
		trackers.remove(trackers.size() - 1);
	}

	/**
	 * Data structure which couple a tuple and an expression/formula
	 *
	 */
	public static class ComputeTracker{
		protected final ITuple tuple;
		protected final IExpression expression;

		public ComputeTracker(ITuple tuple, IExpression exp){
			this.tuple = tuple;
			this.expression = exp;
		}

		/**
		 * Whether the specified tuple and expression are covered by this coupling
		 * @param t a tuple
		 * @param e an expression
		 */
		public boolean covers(ITuple t, IExpression e){
			// The expression must be the same instance or equal. A tracker with a null expression
			// matches only a null expression.
			if(e == expression || (null != expression && expression.equals(e))){
				final Members.Coverage cov = Tuples.quickTupleCovers(tuple, t);
				// The tracked tuple must cover or equal the given tuple. Being covered by it is
				// not enough.
				return cov == Members.Coverage.COVERS || cov == Members.Coverage.EQUALS;
			}
			return false;
		}
	}

}
