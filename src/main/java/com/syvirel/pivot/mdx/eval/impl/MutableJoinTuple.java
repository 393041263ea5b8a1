/*
 * Presents several tuples with disjoint hierarchies as a concatenated tuple whose parts are
 * swapped through setTuple. getMember resolves a flat position via an index table built from the
 * templates' hierarchy counts.
 */
package com.syvirel.pivot.mdx.eval.impl;

import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.meta.IHasDimensionality;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.impl.HaveDimensionality;

import gnu.trove.list.array.TIntArrayList;

public class MutableJoinTuple extends ATuple{

	protected final ITuple[] tuples;
	protected final int length;
	/**
	 * Two entries per flat position: part index, then hierarchy index in that part; templates with
	 * 2 and 1 hierarchies give {0,0, 0,1, 1,0}.
	 */
	protected final int[] hierToTupleIndex;
	protected int isRange = 0;
	
	@SafeVarargs
	public <T extends IHasDimensionality> MutableJoinTuple(T... templates){
		if(!HaveDimensionality.disjointDimensionality(templates)){
			throw new IllegalArgumentException();
		}
		tuples = new ITuple[templates.length];
		
		TIntArrayList hierToTupleIndexTmp = new TIntArrayList();
		
		int lengthTmp = 0;
		for(int i = 0; i<templates.length; i++){
			for(int j = 0; j< templates[i].getHierarchyCount(); j++){
				hierToTupleIndexTmp.add(i);
				hierToTupleIndexTmp.add(j);
				lengthTmp++;
			}
			// Non-tuple templates only set dimensionality; their slot stays null until setTuple
			// fills it.
			if(templates[i] instanceof ITuple){
				setTuple(i, (ITuple) templates[i]);
			}
		}
		
		length = lengthTmp;
		hierToTupleIndex = hierToTupleIndexTmp.toArray();
	}
	
	public ITuple getTuple(int tupleIndex){
		return tuples[tupleIndex];
	}
	
	public void setTuple(int tupleIndex, ITuple t){
		// Keeps the range-part count exact so isRange needs no member scan.
		ITuple old = tuples[tupleIndex];
		if(null != old && old.isRange()){
			isRange--;
		}
		tuples[tupleIndex] = t;
		if(null != t && t.isRange()){
			isRange++;
		}
	}
	
	@Override
	public boolean isRange(){
		return isRange > 0;
	}
	
	@Override
	public int getHierarchyCount(){
		return length;
	}

	@Override
	public IMdxMember getMember(int index) {
		return tuples[hierToTupleIndex[2*index]].getMember(hierToTupleIndex[2*index+1]);
	}
}
