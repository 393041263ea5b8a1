/*
 * Collects tuple/value pairs, then on createList sorts them with the given comparator and returns
 * tuples from the front until their running sum reaches maxPercent percent of the total of all
 * values. Null values count as zero in both the total and the running sum.
 */
package com.syvirel.pivot.mdx.utils.impl;

import com.syvirel.fwk.IPair;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TupleBottomPercentAccumulator extends TupleAccumulator {

	/** Maximum accumulated value percentage */
	protected final double maxPercent;
	/** internal data storage */
	protected final List<IPair<ITuple, Number>> records;
	
	public TupleBottomPercentAccumulator(double maxPercent, Comparator<? super IPair<ITuple, Number>> comparator) {
		super(comparator);
		this.maxPercent = maxPercent;
		
		records = new ArrayList<IPair<ITuple, Number>>();
	}
	
	@Override
	public void add(IPair<ITuple, Number> e) {
		records.add(e);
	}

	@Override
	public ArrayList<ITuple> createList() {
		// Sorting reorders records in place, so toString and later calls see the sorted order.
		Collections.sort(records, comparator);
		
		int tupleCount = records.size();
		
		if(tupleCount>0) {
			IPair<ITuple, Number> first = records.get(0);
			
			// special case : if the first or last sorted value is negative, return only the first element
			if(((Number)first.getRight()).doubleValue() < 0 || ((Number)records.get(tupleCount-1).getRight()).doubleValue() < 0) {
				ArrayList<ITuple> result = new ArrayList<ITuple>(1);
				
				result.add(first.getKey());
				
				return result;
			}
		}
		
		double total = 0;
		for(int t=0;t<tupleCount;t++) {
			Number value = records.get(t).getRight();
			total += (value==null) ? 0 : value.doubleValue();
		}
		
		// maxPercent is on a 0-100 scale, so a total of 200 with maxPercent 25 gives a threshold
		// of 50.
		final double maxValue = total*maxPercent*0.01;
		
		ArrayList<ITuple> result = new ArrayList<ITuple>();
		double cursValue = 0;
		
		for(int t=0;t<tupleCount;t++) {
			IPair<ITuple, Number> e = records.get(t);
			double val = (e.getRight()==null) ? 0 : ((Number)e.getRight()).doubleValue();
			
			cursValue += val;
			
			result.add(e.getLeft());
			// The tuple that reaches or crosses the threshold is kept before stopping: with sorted
			// values 10, 30, 60 and threshold 35, the sums 10 and 40 keep two tuples. A zero total
			// gives a zero threshold, so only the first tuple is kept.
			if(cursValue>=maxValue) {
				break;
			}
		}
		
		// This is a reference comparison, so only the exact instance returned by
		// FunctionUtil.getBottomComparator() reverses the selected tuples.
		if(FunctionUtil.getBottomComparator()==comparator)
			Collections.reverse(result);
		
		return result;
	}
	
	@Override
	public int size() {
		// Counts every added pair, not just those createList would return.
		return records.size();
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append('[').append(maxPercent).append('%');
		builder.append(", ").append(comparator);
		builder.append(", ").append(records);
		builder.append(']');
		
		return builder.toString();
	}
}
