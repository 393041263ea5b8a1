/*
 * Reusable view that projects a current tuple onto the mask's hierarchies, in the mask's order.
 * The constructor maps each mask position to the matching hierarchy index in the restricted
 * dimensionality by hierarchy ordinal. setCurrentTuple then swaps the viewed tuple and caches its
 * hash, and must be called before any member, hash or range query.
 */
package com.syvirel.pivot.mdx.eval.impl;

import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.meta.IHasDimensionality;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxMember;

import gnu.trove.map.hash.TIntIntHashMap;

public class MutableMaskTuple extends ATuple{

	protected final IHasDimensionality restricted;
	protected final IHasDimensionality mask;
	protected final int[] maskToRestricted;
	
	protected ITuple current;
	protected int hashcode = -1;
	
	public MutableMaskTuple(IHasDimensionality toRestrict, IHasDimensionality mask) {
		this.restricted = toRestrict;
		this.mask = mask;
		
		TIntIntHashMap ordinalToIndexOnRestricted = new TIntIntHashMap();
		// Iterating backwards means a repeated ordinal maps to its first index.
		for(int i = toRestrict.getHierarchyCount()-1; i >= 0; i--){			
			ordinalToIndexOnRestricted.put(toRestrict.getHierarchy(i).getOrdinal(), i);
		}
		maskToRestricted = new int[mask.getHierarchyCount()];
		for(int i=0; i<maskToRestricted.length; i++){
			if(!ordinalToIndexOnRestricted.contains(mask.getHierarchy(i).getOrdinal())){
				throw new IllegalArgumentException("Non covering mask");
			}
			maskToRestricted[i] = ordinalToIndexOnRestricted.get(mask.getHierarchy(i).getOrdinal());
		}
	}
	
	public void setCurrentTuple(ITuple current){
		this.current = current;
		this.hashcode = Tuples.hashcode(this);
	}
	
	@Override
	public int hashCode(){
		return hashcode;
	}
	
	@Override
	public IMdxHierarchy getHierarchy(int index){
		return mask.getHierarchy(index);
	}
	
	@Override
	public boolean isRange(){
		// If the current tuple reports no range, the view has none either; otherwise only the
		// masked positions are scanned.
		if(!current.isRange()){
			return false;
		}
		for(int i = 0; i<maskToRestricted.length; i++){
			if(current.getMember(maskToRestricted[i]).isRange()){
				return true;
			}
		}
		return false;
	}
	
	@Override
	public int getHierarchyCount(){
		return mask.getHierarchyCount();
	}

	@Override
	public IMdxMember getMember(int index) {
		return current.getMember(maskToRestricted[index]);
	}

}
