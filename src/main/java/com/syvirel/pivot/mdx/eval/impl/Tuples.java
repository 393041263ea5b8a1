package com.syvirel.pivot.mdx.eval.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.Dictionary;
import com.selsaren.util.impl.InterruptionUtil;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.impl.HaveDimensionality;

import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.RandomAccess;

/**
 * @see ITuple
 */
public class Tuples extends HaveDimensionality {

	private static final int INITIAL_HASH = 1789;

	public static ITuple singleHierarchyTuple(IMdxMember member){
		return new Tuple(new IMdxMember[]{member}, member.isRange());
	}
	
	/**
	 * Finalization mix of the hashcode.
	 */
	private static final int mix(final int h){
		int hash = h;
		hash ^= (hash >>> 16);
        hash *= 0x85ebca6b;
        hash ^= (hash >>> 13);
        hash *= 0xc2b2ae35;
        hash ^= (hash >>> 16);
        return hash;
	}
	
	/**
	 * Same computation as the array overload. Keep them identical so a tuple and its member array
	 * hash equally.
	 */
	public static int hashcode(ITuple tuple){
		final int length = tuple.getHierarchyCount();
		int h1 = INITIAL_HASH;
        int c1 = 0xcc9e2d51;
        int c2 = 0x1b873593;

        // Members are consumed from last to first. Order matters, so swapping two members changes
        // the hash.
        for (int i = length-1; i>=0; i--) {
        	int k1 = tuple.getMember(i).hashCode();
                 
            k1 *= c1;
            k1 = Integer.rotateLeft(k1, 15);
            k1 *= c2;

            h1 ^= k1;
            h1 = Integer.rotateLeft(h1, 13); 
            h1 = h1*5+0xe6546b64;
        }
             
        h1 ^= length;
	    h1 = mix(h1);
	         
	    return h1;  
	}
	
	public static int hashcode(IMdxMember[] members){
		final int length = members.length;
		int h1 = INITIAL_HASH;
        int c1 = 0xcc9e2d51;
        int c2 = 0x1b873593;

        for (int i = length-1; i>=0; i--) {
        	int k1 = members[i].hashCode();
                 
            k1 *= c1;
            k1 = Integer.rotateLeft(k1, 15);
            k1 *= c2;

            h1 ^= k1;
            h1 = Integer.rotateLeft(h1, 13); 
            h1 = h1*5+0xe6546b64;
        }
             
        h1 ^= length;
	    h1 = mix(h1);
	         
	    return h1;  
	}
	
	public static boolean equals(ITuple tuple1 , ITuple tuple2){
		if(tuple1 == tuple2){
			return true;
		} else if(tuple1 == null || tuple2 == null || tuple1.getHierarchyCount() != tuple2.getHierarchyCount()){
			return false;
		} else {
			return quickEquals(tuple1, tuple2);
		}
	}
	
	/**
	 * Precondition: both tuples have the same hierarchy count. A shorter tuple2 makes getMember
	 * fail.
	 */
	public static boolean quickEquals(ITuple tuple1, ITuple tuple2){
		final int hierCount = tuple1.getHierarchyCount();
		for(int i = 0; i< hierCount; i++){
			if(!tuple1.getMember(i).equals(tuple2.getMember(i))){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Expands the range members of the input tuple to bring back a set of tuples with only regular members.
	 * 
	 * @param tuple the tuple to be expanded
	 * @param cube the cube from which corresponding members should be fetched
	 * @return a set of tuples with only regular members
	 */
	public static ISet staticPivotExpand(ITuple tuple, IMdxCube cube) {
		if (!tuple.isRange()){ 
			return Sets.singletonSet(tuple);
		}
		// Works on a copy, so filling range positions never changes the input tuple.
		IMdxMember[] template = tuple.arrayCopy();
		List<IMdxMember[]> results = new ArrayList<IMdxMember[]>();
		results.add(template);
		
		TIntArrayList ranges = new TIntArrayList();
		for(int i = 0; i<template.length; i++){
			if(template[i].isRange()){
				ranges.add(i);
			}
		}
		
		// The dictionary removes duplicate expanded tuples.
		IWritableDictionary<ITuple> ts = new Dictionary<ITuple>(results.size());
		
		// Builds the cartesian product over the range positions. Example: two range members
		// expanding to 2 and 3 members give 6 tuples.
		for (int i=0;i<ranges.size();i++) {				
			boolean isLast = ( i == ranges.size()-1 );
			int index = ranges.get(i);
			List<IMdxFixedMember> mExp = cube.expandPivot(template[index]);
			// One range member with no expansion makes the whole product empty.
			if (mExp==null || mExp.isEmpty()) {
				return Sets.emptySet(tuple);
			}
			// The size is fixed before the loop, so rows appended in this pass are not expanded
			// again at the same position.
			int sizeToDup = results.size();
			for (int k = 0;k<mExp.size();k++) {
				for (int j=sizeToDup-1;j>=0;j--) {
					// Checked inside the innermost loop because the product can grow large.
					InterruptionUtil.checkInterruption();

					// The first expansion overwrites existing rows in place. Others append clones.
					// On the last range position, finished rows go straight into the dictionary
					// instead of the list.
					if (k==0) {
						results.get(j)[index] = mExp.get(k);
						if(isLast) {
							// Passed as not range: every range position now holds a member from
							// expandPivot.
							ts.map(new Tuple(results.get(j), false));
						}
						
					} else {
						IMdxMember[] t = results.get(j).clone();
						t[index] = mExp.get(k);
						if(isLast) {
							ts.map(new Tuple(t, false));
						} else {
							results.add(t);
						}
					}
				}
			}
		}
		return Sets.safeFromDictionary(ts, false, tuple);
	}
	
	public static boolean isRange(ITuple tuple){
		for(int i = 0; i<tuple.getHierarchyCount(); i++){
			if(tuple.getMember(i).isRange()){
				return true;
			}
		}
		return false;
	}
	
	public static boolean isRange(IMdxMember[] tupleArray){
		for(int i = 0; i<tupleArray.length; i++){
			if(tupleArray[i].isRange()){
				return true;
			}
		}
		return false;
	}
	
	public static boolean isRange(IDictionary<ITuple> tupleDictionary){
		int dicSize = tupleDictionary.size();
		for(int i = 0; i < dicSize; i++){
			if(tupleDictionary.read(i).isRange()){
				return true;
			}
		}
		return false;
	}
	
	public static boolean isRange(Collection<ITuple> tuples){
		// Random-access lists are walked by index rather than through an iterator.
		if(tuples instanceof List && tuples instanceof RandomAccess){
			List<ITuple> tupleList = (List<ITuple>) tuples;
			for(int i = 0; i<tupleList.size(); i++){
				if(tupleList.get(i).isRange()){
					return true;
				}
			}
		} else {
			for(ITuple t : tuples){
				if(t.isRange()){
					return true;
				}
			}
		}
		return false;
	}

	public static final CharSequence toCharSequence(ITuple tuple){
		return Tuples.append(tuple, new StringBuilder());
	}
	
	public static final StringBuilder append(ITuple tuple, StringBuilder builder){
		// A null builder is replaced, so the returned builder must be used.
		if(null == builder){
			builder = new StringBuilder();
		}
		// Output form: "(name1, name2)", with each member's unique name.
		builder.append('(');
		final int hierCount = tuple.getHierarchyCount();
		for(int i = 0; i<hierCount; i++){
			if(i>0){
				builder.append(", ");
			}		
			Members.appendUniqueName(tuple.getMember(i), builder);
		}
		
		builder.append(')');
		return builder;
	}
	
	/**
	 * quick covers optimized to the case where both inputs are known to have 
	 * the equals hierarchies. (Better not try it if not).
	 * @param tuple1 the bigger tuple
	 * @param tuple2 the smaller tuple
	 * @return the coverage
	 */
	public static Members.Coverage quickTupleCovers(ITuple tuple1, ITuple tuple2){
		// Combining rules: DIFF_NOT_MERGEABLE at any position wins. DIFF_MERGEABLE is allowed at
		// most once, and only with EQUALS everywhere else. Any other coverage must be the same at
		// every non-EQUALS position, or the result is DIFF_NOT_MERGEABLE.
		Members.Coverage current = Members.Coverage.EQUALS;
		
		for(int i = 0; i <tuple1.getHierarchyCount(); i++){
			Members.Coverage c = Members.quickCovers(tuple1.getMember(i), tuple2.getMember(i));
			if(c == Members.Coverage.DIFF_NOT_MERGEABLE){
				return Members.Coverage.DIFF_NOT_MERGEABLE;
			} else if (c == Members.Coverage.DIFF_MERGEABLE){
				if(current != null && current != Members.Coverage.EQUALS){
					return Members.Coverage.DIFF_NOT_MERGEABLE;
				} else {
					current = Members.Coverage.DIFF_MERGEABLE;
				}
			} else if (c != current && c != Members.Coverage.EQUALS){
				if(current == Members.Coverage.EQUALS){
					current = c;
				} else {
					return Members.Coverage.DIFF_NOT_MERGEABLE;
				}
			}
		}

		return current;
		
	}
	
	/**
	 * Quick merge of two tuples known to contains the same hierarchies.
	 * @param tuple1 the first tuple
	 * @param tuple2 the second tuple
	 * @return the first needed merge between the two tuples context or simply the first tuple is the two
	 * are equivalent.
	 */
	public static ITuple quickMerge(ITuple tuple1, ITuple tuple2){
		// Only the first differing position is merged into a new Tuple. Later differences keep
		// tuple1's members.
		for(int i = 0; i<tuple1.getHierarchyCount(); i++){
			IMdxMember m1 = tuple1.getMember(i);
			IMdxMember m2 = tuple2.getMember(i);
			if(!m1.equals(m2)){
				IMdxMember[] merged = tuple1.arrayCopy();
				merged[i] = Members.recursiveMerge(m1, m2);
				return new Tuple(merged);
			}
		}
		//tuples are the same.
		return tuple1;
	}
	
	/**
	 * Check if the member of position i in tuple1 is a child of the member of position i in tuple2
	 * @param tuple1 first tuple
	 * @param tuple2 second tuple
	 * @param position the position to be checked
	 * @return true if tuple1 isChild of tuple2
	 */
	public static boolean quickIsChild(ITuple tuple1, ITuple tuple2, int position){
		// position must be valid for both tuples.
		return Members.quickIsChild(tuple1.getMember(position), tuple2.getMember(position));
	}
	
	/**
	 * Check if the member of position i in tuple1 is a descendant of the member of position i in tuple2
	 * @param tuple1 first tuple
	 * @param tuple2 second tuple
	 * @param position the position to be checked
	 * @return true if tuple1 isDescendant of tuple2
	 */
	public static boolean quickIsDescendant(ITuple tuple1, ITuple tuple2, int position){
		return Members.quickIsDescendant(tuple1.getMember(position), tuple2.getMember(position));
	}
}
