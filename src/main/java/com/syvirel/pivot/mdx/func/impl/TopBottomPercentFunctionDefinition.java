package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.fwk.IPair;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.utils.impl.TupleAccumulator;
import com.syvirel.pivot.mdx.utils.impl.TupleBottomPercentAccumulator;

import java.util.Comparator;

/**
 * Definition of the TopPercent and BottomPercent functions:
 * <code>XPercent(<i>Set</i>, <i>Percentage</i>, <i>NumericExpr</i>)</code>. The tuples of the
 * set are ordered by the value of the numeric expression with the comparator of the function
 * (descending for Top, ascending for Bottom), and the first tuples are kept until their
 * running sum reaches the percentage (0 to 100) of the total of the values.
 */
public class TopBottomPercentFunctionDefinition extends ATopBottomXFunctionDefinition {

	/** Orders the (tuple, value) pairs: the first ones are kept */
	protected final Comparator<? super IPair<ITuple, Number>> comparator;

	/**
	 * Constructor
	 *
	 * @param name name of the function
	 * @param comparator order of the (tuple, value) pairs, the kept ones first
	 */
	public TopBottomPercentFunctionDefinition(String name, Comparator<? super IPair<ITuple, Number>> comparator) {
		// The three arguments are required
		super(name, false);
		this.comparator = comparator;
	}

	@Override
	protected ISet preCheck(Number percent, ISet s) throws MdxException {
		// No percentage, or a percentage of zero or less, keeps no tuple.
		if (null == percent || percent.doubleValue() <= 0) {
			return Sets.emptySet(s);
		}
		// null leaves the evaluation to the base definition; a percentage above 100 still passes
		// this check.
		return null;
	}

	@Override
	protected TupleAccumulator createCropingList(Number percent) {
		// The percentage stays a double, so 12.5 is not truncated, unlike the integer count of
		// TopCount; the comparator alone makes this Top or Bottom.
		return new TupleBottomPercentAccumulator(percent.doubleValue(), comparator);
	}

}
