package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.fwk.IPair;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.utils.impl.TupleAccumulator;
import com.syvirel.pivot.mdx.utils.impl.TupleBottomSumAccumulator;

import java.util.Comparator;

/**
 * Definition of the TopSum and BottomSum functions:
 * <code>XSum(<i>Set</i>, <i>Value</i>, <i>NumericExpr</i>)</code>. The tuples of the set are
 * ordered by the value of the numeric expression with the comparator of the function
 * (descending for Top, ascending for Bottom), and the first tuples are kept until their
 * running sum reaches <i>Value</i>.
 */
public class TopBottomSumFunctionDefinition extends ATopBottomXFunctionDefinition {

	/** Orders the (tuple, value) pairs: the first ones are kept */
	protected final Comparator<? super IPair<ITuple, Number>> comparator;

	/**
	 * Constructor
	 *
	 * @param name name of the function
	 * @param comparator order of the (tuple, value) pairs, the kept ones first
	 */
	public TopBottomSumFunctionDefinition(String name, Comparator<? super IPair<ITuple, Number>> comparator) {
		// The three arguments are required
		super(name, false);
		this.comparator = comparator;
	}

	@Override
	protected ISet preCheck(Number sum, ISet s) throws MdxException {
		// No value, or a value of zero, keeps no tuple (as planned by the base definition).
		if (null == sum || sum.doubleValue() == 0) {
			return Sets.emptySet(s);
		}
		// Only zero returns empty here: a negative value such as -50 passes on to the accumulator,
		// unlike a negative percentage.
		return null;
	}

	@Override
	protected TupleAccumulator createCropingList(Number sum) {
		// The value stays a double, so a target like 1000.5 keeps its fraction; the comparator
		// alone makes this Top or Bottom.
		return new TupleBottomSumAccumulator(sum.doubleValue(), comparator);
	}

}
