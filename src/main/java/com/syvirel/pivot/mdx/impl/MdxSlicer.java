package com.syvirel.pivot.mdx.impl;

import com.syvirel.pivot.mdx.IMdxSlicer;
import com.syvirel.pivot.mdx.eval.ITuple;

/**
 * An {@link IMdxSlicer} implementation.
 * 
 * This slicer is used internally, it's not part of the direct API.
 * 
 * 
 */
public class MdxSlicer implements IMdxSlicer {

	/** The MDX SET used to define the slice context. */
	protected final ITuple tuple;

	/** <code>True</code> if the empty cell are required; <code>false</code> otherwise */
	protected final boolean emptyCells;

	/** Constructor */
	protected MdxSlicer(boolean emptyCells, ITuple tuple) {
		this.emptyCells = emptyCells;
		this.tuple = tuple;
	}

	/** Constructor */
	public MdxSlicer(boolean emptyCells) {
		// No slice tuple; emptyCells is taken as given.
		this(emptyCells, null);
	}

	/** Constructor */
	public MdxSlicer(ITuple tuple) {
		// Empty cells are requested only when no tuple is given.
		this(null == tuple, tuple);
	}

	@Override
	public ITuple getTuple() {
		return tuple;
	}

	@Override
	public boolean emptyCells() {
		return emptyCells;
	}
}
