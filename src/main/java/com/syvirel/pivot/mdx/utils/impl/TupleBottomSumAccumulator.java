/*
 * Collects tuple/value pairs and, on createList, sorts them with the comparator and returns tuples
 * from the front until their running sum reaches the absolute maxValue, with null values adding
 * zero. Unlike the percent variant, it has no negative-value shortcut and never reverses the
 * result.
 */
package com.syvirel.pivot.mdx.utils.impl;

import com.syvirel.fwk.IPair;
import com.syvirel.pivot.mdx.eval.ITuple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TupleBottomSumAccumulator extends TupleAccumulator {

	/** Maximum accumulated value */
	protected final double maxValue;
	/** internal data storage */
	protected final List<IPair<ITuple, Number>> records;
	
	public TupleBottomSumAccumulator(double maxValue, Comparator<? super IPair<ITuple, Number>> comparator) {
		super(comparator);
		this.maxValue = maxValue;
		
		records = new ArrayList<IPair<ITuple, Number>>();
	}
	
	@Override
	public void add(IPair<ITuple, Number> e) {
		records.add(e);
	}

	@Override
	public ArrayList<ITuple> createList() {
		// Sorting reorders records in place, so toString shows the sorted order afterwards.
		Collections.sort(records, comparator);
		
		ArrayList<ITuple> al = new ArrayList<ITuple>();
		double cursValue = 0;
		for(IPair<ITuple, Number> e : records) {
			double val = (e.getRight()==null) ? 0 : ((Number)e.getRight()).doubleValue();
			
			cursValue += val;
			
			al.add(e.getLeft());
			// With maxValue 50 and sorted values 20, 40, 5, the sums 20 and 60 stop after two
			// tuples. If the limit is never reached, every tuple is returned.
			if(cursValue>=maxValue) {
				break;
			}
		}
		
		return al;
	}
	
	@Override
	public int size() {
		return records.size();
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append('[').append(maxValue);
		builder.append(", ").append(comparator);
		builder.append(", ").append(records);
		builder.append(']');
		
		return builder.toString();
	}
	
	
}
