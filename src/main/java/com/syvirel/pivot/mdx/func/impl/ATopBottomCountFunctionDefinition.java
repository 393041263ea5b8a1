package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.fwk.IPair;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.utils.impl.TupleAccumulator;
import com.syvirel.pivot.mdx.utils.impl.TupleBottomCountAccumulator;

import java.util.Comparator;

/**
 * Base definition of the TopCount and BottomCount functions:
 * <code>XCount(<i>Set</i>, <i>Count</i>[, <i>NumericExpr</i>])</code>. The tuples of the set
 * are ordered by the value of the numeric expression with the comparator of the function
 * (descending for Top, ascending for Bottom), and the first <i>Count</i> tuples are kept.
 * <p>
 * The form without numeric expression is matched too; subclasses rewrite it when resolving.
 */
public abstract class ATopBottomCountFunctionDefinition extends ATopBottomXFunctionDefinition {

	/** Orders the (tuple, value) pairs: the first ones are kept */
	protected final Comparator<? super IPair<ITuple, Number>> comparator;

	/**
	 * Constructor
	 *
	 * @param name name of the function
	 * @param comparator order of the (tuple, value) pairs, the kept ones first
	 */
	public ATopBottomCountFunctionDefinition(String name, Comparator<? super IPair<ITuple, Number>> comparator) {
		// true lets the two-argument form match too; subclasses rewrite that form when resolving.
		super(name, true);
		this.comparator = comparator;
	}

	@Override
	protected ISet preCheck(Number count, ISet s) throws MdxException {
		// No count, or a count of zero or less, keeps no tuple: the values need not be computed.
		if (null == count || count.intValue() <= 0) {
			return Sets.emptySet(s);
		}
		// null leaves the evaluation to the base definition.
		return null;
	}

	@Override
	protected TupleAccumulator createCropingList(Number count) {
		// intValue truncates, so a count of 2.9 keeps at most 2 tuples, and 0.9 already gave an
		// empty set. The comparator alone makes this Top or Bottom.
		return new TupleBottomCountAccumulator(count.intValue(), comparator);
	}

}
