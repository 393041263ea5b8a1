package com.syvirel.pivot.mdx.plan.impl;

import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.meta.IHasDimensionality;
import com.syvirel.pivot.mdx.meta.IMdxMember;

/**
 * <p>
 * Utility class that detects fixed patterns in a tuple
 * collection (members with the same value for all dimension
 * members).
 * </p>
 */
public class TupleFixedPatternFinder {
	
	protected final IHasDimensionality hierarchies;
	
	protected final boolean tupleFixedPattern[];
	
	protected IMdxMember[] fixedReference;
	
	/**
	 * Constructor.
	 * 
	 * @param hierarchies Dimensionality to use
	 */
	public TupleFixedPatternFinder(IHasDimensionality hierarchies) {
		// One flag per hierarchy. Every added tuple must have at least this many hierarchies.
		this.tupleFixedPattern = new boolean[hierarchies.getHierarchyCount()];
		
		this.hierarchies = hierarchies;
	}
	
	/**
	 * Processes a new tuple.
	 * 
	 * @param tuple new tuple to process
	 */
	public void addTuple(ITuple tuple) {
		// The first tuple seeds the reference. Later tuples can only clear flags, never set them.
		if (fixedReference == null) {
			// It's the first call
			this.fixedReference = tuple.arrayCopy();
			final int hierCount = tuple.getHierarchyCount();
			for (int i = 0; i < hierCount; ++i) {
				// Range members are left out, so their slots stay null and unflagged.
				if (tuple.getMember(i).isRange()) {
					// Range members are never part of the fixed pattern
					fixedReference[i] = null;
				} else {
					tupleFixedPattern[i] = true;
				}
			}
		} else {
			// We already have a reference, we only need to remove the not same value from the fixed pattern
			for (int i = 0; i < tupleFixedPattern.length; ++i) {
				// A hierarchy drops out at its first differing member and never returns. For
				// example, (A, x) then (A, y) leaves [A, null].
				if (tupleFixedPattern[i] && !tuple.getMember(i).equals(fixedReference[i])) {
					tupleFixedPattern[i] = false;
					fixedReference[i] = null;
				}
			}
		}
	}
	
	/**
	 * Returns the detected pattern in the form <code>(hierarchy, member)</code>.
	 * 
	 * @return the detected pattern in the form <code>(hierarchy, member)</code>
	 */
	public IMdxMember[] asTupleArray() {
		// Null before any tuple is added. A null entry marks a hierarchy with no fixed member.
		// This is the live internal array.
		return fixedReference;
	}
	
}
