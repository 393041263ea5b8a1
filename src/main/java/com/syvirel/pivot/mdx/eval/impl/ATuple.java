/*
 * Abstract tuple base that routes hashing, range detection, equality and printing through the
 * Tuples helpers, so subclasses supply only getHierarchyCount and getMember.
 */
package com.syvirel.pivot.mdx.eval.impl;

import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxMember;

/**
 * @see ITuple
 */
public abstract class ATuple implements ITuple {

	@Override
	public int hashCode(){
		return Tuples.hashcode(this);
	}
	
	@Override
	public boolean isRange(){
		return Tuples.isRange(this);
	}
	
	@Override
	public boolean equals(final Object obj){
		if(obj == this){
			return true;
		} else if(obj != null && obj instanceof ITuple ){
			// Any ITuple with equal members in the same order is equal, which matches the
			// member-based hash.
			return Tuples.equals(this, (ITuple) obj);
		}
		return false;
	}
	
	@Override
	public IMdxHierarchy getHierarchy(final int index){
		return getMember(index).getHierarchy();
	}

	@Override
	public IMdxMember[] arrayCopy() {
		final IMdxMember[] members = new IMdxMember[getHierarchyCount()];
		for(int i = 0; i<members.length; i++){
			members[i] = getMember(i);
		}
		return members;
	}
	
	@Override
	public String toString(){
		return Tuples.toCharSequence(this).toString();
	}
	
	@Override
	public ITuple clone(){
		// Snapshots the current members into a Tuple, freezing the state of mutable subclasses.
		return new Tuple(this);
	}
}
